/*
 * Holds the outcome of a picture upload: a Result and Report on TaskMessage, the picture UUID
 * string and an ErrorCode. The static getErrorCode(int) turns a numeric code into that enum.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class SendPictureToCloudMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private String mPictureUUID;
	
	public enum ErrorCode {
		UNDEFINED,
		PICTURE_NOT_FOUND,
		PICTURE_EXTENSION,
		AVATAR_FORMAT,
		TAG_NOT_SUPPORTED,
		INVALID_IDENTIFIER
	}
	
	public SendPictureToCloudMessage(Result result, String pictureUUID, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mErrorCode = errorCode;
		this.mPictureUUID = pictureUUID;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	public String getPictureUUID(){
		return mPictureUUID;
	}

	/**
	 * Codes 1 to 5 map in enum order, so 3 gives AVATAR_FORMAT and 5 gives INVALID_IDENTIFIER; 0,
	 * negatives and values above 5 give UNDEFINED.
	 */
	public static ErrorCode getErrorCode(int result) {
		switch (result) {
		case 1:
			return ErrorCode.PICTURE_NOT_FOUND;
		case 2:
			return ErrorCode.PICTURE_EXTENSION;
		case 3:
			return ErrorCode.AVATAR_FORMAT;
		case 4:
			return ErrorCode.TAG_NOT_SUPPORTED;
		case 5:
			return ErrorCode.INVALID_IDENTIFIER;
		default:
			return ErrorCode.UNDEFINED;
		}
	}
}
