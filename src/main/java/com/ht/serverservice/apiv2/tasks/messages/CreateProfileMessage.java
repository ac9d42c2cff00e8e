/*
 * Holds the outcome of a profile creation task: a Result and Report on TaskMessage, the profile
 * UUID string and an ErrorCode. The static getErrorCode(int) maps a numeric code to that enum.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class CreateProfileMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	/**
	 * Stored exactly as passed to the constructor; no check is made for null or format.
	 */
	private String mProfileUUID;
	
	public enum ErrorCode {
		UNDEFINED,
		USER_UNEXIST,
		USER_INVALID_PASSWORD,
		MISSING_PARAMETERS,
		DISPLAY_NAME_NIP_ERROR,
		INVALID_IDENTIFIER,
		PICTURE_EXTENSION,
		FILE_EXTENSION,
		AVATAR_SIZE
		}
	
	public CreateProfileMessage(Result result, String profileUUID, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mErrorCode = errorCode;
		this.mProfileUUID = profileUUID;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	public String getProfileUUID(){
		return mProfileUUID;
	}

	/**
	 * Case order does not matter: 6 is listed last but still gives INVALID_IDENTIFIER, and 4 gives
	 * MISSING_PARAMETERS, while 1, 0 and values outside 2 to 9 give UNDEFINED.
	 */
	public static ErrorCode getErrorCode(int result) {
		switch (result) {
		case 2:
			return ErrorCode.USER_UNEXIST;
		case 3:
			return ErrorCode.USER_INVALID_PASSWORD;
		case 4:
			return ErrorCode.MISSING_PARAMETERS;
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
