/*
 * Carries the outcome of a writing-sessions upload, adding an error code to the result and report
 * kept by TaskMessage, so the caller can tell apart an unknown XML version and missing parameters.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class SendWritingSessionsMessage extends TaskMessage implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public enum ErrorCode
	{
		UNDEFINED,
		XML_VERSION_UNKNOW,
		MISSING_PARAMETERS
	};
	
	private ErrorCode mErrorCode;
	
	public SendWritingSessionsMessage(Result result, ErrorCode errorCode, Report report)
	{
		super(result, report);
		mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode()
	{
		return mErrorCode;
	}
	
	/**
	 * Maps the server's numeric result to a code: for example, 1 gives XML_VERSION_UNKNOW, 2 gives
	 * MISSING_PARAMETERS, and 0, 3 or a negative value give UNDEFINED.
	 */
	public static ErrorCode getErrorCode(int result)
	{
		switch(result)
		{
			case 1:
				return ErrorCode.XML_VERSION_UNKNOW;
			case 2:
				return ErrorCode.MISSING_PARAMETERS;
			default:
				return ErrorCode.UNDEFINED;
		}
	}
}
