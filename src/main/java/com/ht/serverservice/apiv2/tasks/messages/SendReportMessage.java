/*
 * Carries the outcome of a report-sending task, adding an error code to the result and report kept
 * by TaskMessage; the code has only the UNDEFINED value.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class SendReportMessage extends TaskMessage implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public enum ErrorCode
	{
		UNDEFINED,
	};
	
	private ErrorCode mErrorCode;
	
	public SendReportMessage(Result result, ErrorCode errorCode, Report report)
	{
		super(result, report);
		mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode()
	{
		return mErrorCode;
	}
	
	/**
	 * Every integer maps to UNDEFINED, because the switch has only a default branch.
	 */
	public static ErrorCode getErrorCode(int result)
	{
		switch(result)
		{
			default:
				return ErrorCode.UNDEFINED;
		}
	}
}
