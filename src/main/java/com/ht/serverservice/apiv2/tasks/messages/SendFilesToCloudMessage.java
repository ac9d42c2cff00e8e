/*
 * Holds the outcome of a file upload: a Result and Report on TaskMessage, the file UUID string and
 * an ErrorCode that the static getErrorCode(int) can derive from a numeric code.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class SendFilesToCloudMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private String mFileUUID;
	
	public enum ErrorCode {
		UNDEFINED,
		FILE_NOT_FOUND,
		INVALID_IDENTIFIER,
		FILE_EXTENSION
	}
	
	public SendFilesToCloudMessage(Result result, String fileUUID, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mErrorCode = errorCode;
		this.mFileUUID = fileUUID;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	public String getFileUUID(){
		return mFileUUID;
	}

	/**
	 * 1, 3 and 4 map to the named errors in enum order; 2, 0 and all other values give UNDEFINED.
	 */
	public static ErrorCode getErrorCode(int result) {
		switch (result) {
		case 1:
			return ErrorCode.FILE_NOT_FOUND;
		case 3:
			return ErrorCode.INVALID_IDENTIFIER;
		case 4:
			return ErrorCode.FILE_EXTENSION;
		default:
			return ErrorCode.UNDEFINED;
		}
	}
}
