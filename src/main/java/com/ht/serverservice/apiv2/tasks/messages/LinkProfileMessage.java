/*
 * Holds the outcome of a profile link task as a Result and Report on TaskMessage, plus an
 * ErrorCode.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class LinkProfileMessage extends TaskMessage implements Serializable{
	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	
	public enum ErrorCode {
		UNDEFINED,
		INVALID_PROFILEUUID
	}
	
	public LinkProfileMessage(Result result, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}

	/**
	 * Only 1 yields INVALID_PROFILEUUID; every other number, 0 and negatives included, yields
	 * UNDEFINED, never null.
	 */
	public static ErrorCode getErrorCode(int result) {
		switch (result) {
		case 1:
			return ErrorCode.INVALID_PROFILEUUID;
		default:
			return ErrorCode.UNDEFINED;
		}
	}
}
