/*
 * Holds the outcome of opening a connection: a Result and Report on TaskMessage, the connection
 * UUID string and an ErrorCode. The static getErrorCode(int) converts a numeric code into that
 * enum.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class OpenConnectionMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private String mConnectionUUID;
	
	public enum ErrorCode {
		UNDEFINED,
		INVALID_PROFILEUUID,
		PROFILE_ALREADY_CONNECTED,
		MAX_PAL_REACHED
	}
	
	public OpenConnectionMessage(Result result, String connectionUUID, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mErrorCode = errorCode;
		this.mConnectionUUID = connectionUUID;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	public String getConnectionUUID(){
		return mConnectionUUID;
	}

	/**
	 * 1 gives INVALID_PROFILEUUID, 2 gives PROFILE_ALREADY_CONNECTED and 3 gives MAX_PAL_REACHED;
	 * 0 and any other value give UNDEFINED.
	 */
	public static ErrorCode getErrorCode(int result) {
		switch (result) {
		case 1:
			return ErrorCode.INVALID_PROFILEUUID;
		case 2:
			return ErrorCode.PROFILE_ALREADY_CONNECTED;
		case 3:
			return ErrorCode.MAX_PAL_REACHED;
		default:
			return ErrorCode.UNDEFINED;
		}
	}
}
