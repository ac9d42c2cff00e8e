/*
 * Carries the outcome of a profile-unlink task, adding an error code to the result and report kept
 * by TaskMessage to flag an invalid profile UUID.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class UnlinkProfileMessage extends TaskMessage implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public enum ErrorCode
	{
		UNDEFINED,
		INVALID_PROFILEUUID
	};
	
	private ErrorCode mErrorCode;
	
	public UnlinkProfileMessage(Result result, ErrorCode errorCode, Report report)
	{
		super(result, report);
		mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode()
	{
		return mErrorCode;
	}
	
	/**
	 * Only 1 maps to INVALID_PROFILEUUID; every other value, including 0, maps to UNDEFINED.
	 */
	public static ErrorCode getErrorCode(int result)
	{
		switch(result)
		{
			case 1:
				return ErrorCode.INVALID_PROFILEUUID;
			default:
				return ErrorCode.UNDEFINED;
		}
	}
}
