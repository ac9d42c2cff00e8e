/*
 * Holds the outcome of a license activation task: a Result and Report passed up to TaskMessage,
 * plus an ErrorCode. The static getErrorCode(int) converts a numeric result code into that enum,
 * so a caller can map the code first and then construct the message.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class ActiveLicenseMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	
	public enum ErrorCode {
		UNDEFINED,
		INVALID_EMAIL,
		MAX_ACTIVATIONS_REACHED,
		PERMISSION_DENIED,
		DISTRIBUTION_UNEXIST,
		USER_UNEXIST,
		ACCOUNT_UNEXIST,
		USER_INVALID_PASSOWRD,
		JWTTOKEN_NOTVALID,
		PERSONNALTOKEN_REVOKED,
		CLIENT_REVOKED,
		PERSONNALTOKED_EXPIRED
	}
	
	public ActiveLicenseMessage(Result result, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}

	/**
	 * Switch lookup that never returns null: 2 gives MAX_ACTIVATIONS_REACHED and 16 gives
	 * PERSONNALTOKED_EXPIRED, while 0, 3 to 5, 12, 13, negatives and values above 16 all fall to
	 * UNDEFINED.
	 */
	public static ErrorCode getErrorCode(int result) {
		switch (result) {
		case 1:
			return ErrorCode.INVALID_EMAIL;
		case 2:
			return ErrorCode.MAX_ACTIVATIONS_REACHED;
		case 6:
			return ErrorCode.PERMISSION_DENIED;
		case 7:
			return ErrorCode.DISTRIBUTION_UNEXIST;
		case 8:
			return ErrorCode.USER_UNEXIST;
		case 9:
			return ErrorCode.ACCOUNT_UNEXIST;
		case 10:
			return ErrorCode.USER_INVALID_PASSOWRD;
		case 11:
			return ErrorCode.JWTTOKEN_NOTVALID;
		case 14:
			return ErrorCode.PERSONNALTOKEN_REVOKED;
		case 15:
			return ErrorCode.CLIENT_REVOKED;
		case 16:
			return ErrorCode.PERSONNALTOKED_EXPIRED;
		default:
			return ErrorCode.UNDEFINED;
		}
	}
}
