/*
 * Holds the outcome of a password recovery mail request as a Result and Report on TaskMessage,
 * plus an ErrorCode.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class SendPasswordRecoveryMailMessage extends TaskMessage implements Serializable{
	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	
	public enum ErrorCode {
		UNDEFINED,
		INVALID_EMAIL,
		SERVICE_EMAIL_FAIL
	}
	
	public SendPasswordRecoveryMailMessage(Result result, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}

	/**
	 * 1 gives INVALID_EMAIL and 2 gives SERVICE_EMAIL_FAIL; any other number gives UNDEFINED,
	 * never null.
	 */
	public static ErrorCode getErrorCode(int result) {
		switch (result) {
		case 1:
			return ErrorCode.INVALID_EMAIL;
		case 2:
			return ErrorCode.SERVICE_EMAIL_FAIL;
		default:
			return ErrorCode.UNDEFINED;
		}
	}
}
