/*
 * Holds the outcome of a profile update: a Result and Report on TaskMessage, a nip string and an
 * ErrorCode that the static getErrorCode(int) can derive from a numeric code.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class ModifyProfileMessage extends TaskMessage implements Serializable{
	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	/**
	 * Kept exactly as passed to the constructor, with no null or format check.
	 */
	private String mNip;
	
	public enum ErrorCode {
		UNDEFINED,
		USER_UNEXIST,
		USER_INVALID_PASSWORD,
		DISPLAY_NAME_NIP_ERROR,
		INVALID_IDENTIFIER,
		PICTURE_EXTENSION,
		FILE_EXTENSION,
		AVATAR_SIZE
	}
	
	public ModifyProfileMessage(Result result, String nip, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mNip = nip;
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	public String getNip(){
		return mNip;
	}

	/**
	 * Uses the same numbering as profile creation except that 4 is not listed: 2, 3, 5, 6, 7, 8
	 * and 9 map to named errors, while 4, 1, 0 and anything else give UNDEFINED.
	 */
	public static ErrorCode getErrorCode(int result) {
		switch (result) {
		case 2:
			return ErrorCode.USER_UNEXIST;
		case 3:
			return ErrorCode.USER_INVALID_PASSWORD;
		case 5:
			return ErrorCode.DISPLAY_NAME_NIP_ERROR;
		case 7:
			return ErrorCode.PICTURE_EXTENSION;
		case 8:
			return ErrorCode.FILE_EXTENSION;
		case 9:
			return ErrorCode.AVATAR_SIZE;
		case 6:
			return ErrorCode.INVALID_IDENTIFIER;
		default:
			return ErrorCode.UNDEFINED;
		}
	}
}
