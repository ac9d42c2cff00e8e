/*
 * Holds the outcome of a close-connection task as a Result and Report on TaskMessage, plus an
 * ErrorCode that the static getErrorCode(int) can derive from a numeric code.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class CloseConnectionMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	
	public enum ErrorCode {
		UNDEFINED,
		INVALID_UUID,
		CONNECTION_ALREADY_CLOSED
	}
	
	public CloseConnectionMessage(Result result, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}

	/**
	 * 1 gives INVALID_UUID and 2 gives CONNECTION_ALREADY_CLOSED; 0, negatives and every other
	 * value give UNDEFINED, never null.
	 */
	public static ErrorCode getErrorCode(int result) {
		switch (result) {
		case 1:
			return ErrorCode.INVALID_UUID;
		case 2:
			return ErrorCode.CONNECTION_ALREADY_CLOSED;
		default:
			return ErrorCode.UNDEFINED;
		}
	}
}
