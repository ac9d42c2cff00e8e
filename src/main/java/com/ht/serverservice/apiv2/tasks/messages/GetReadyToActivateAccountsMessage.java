/*
 * Holds a list of accounts ready to activate as raw XML, together with a Result, Report and
 * ErrorCode. getAccounts hands the XML and a caller-chosen path to Accounts.saveToFile, and the
 * static getErrorCode(int) maps numeric failure codes to the enum.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.accounts.Accounts;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class GetReadyToActivateAccountsMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private String mAccountsXml;
	
	public enum ErrorCode {
		UNDEFINED,
		USER_UNEXIST,
		USER_INVALID_PASSOWRD,
		INVALID_IDENTIFIER
	}
	
	public GetReadyToActivateAccountsMessage(Result result, String accountsXml, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mAccountsXml = accountsXml;
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	/**
	 * Runs Accounts.saveToFile on every call with the stored XML; an Apiv2Exception from it
	 * propagates to the caller.
	 */
	public Accounts getAccounts(String filepath) throws Apiv2Exception{
		return Accounts.saveToFile(filepath, mAccountsXml);
	}

	/**
	 * 2, 3 and 4 map to the three named errors in enum order; 1, 0 and all other values give
	 * UNDEFINED.
	 */
	public static ErrorCode getErrorCode(int result) {
		switch (result) {
			case 2:
				return ErrorCode.USER_UNEXIST;
			case 3:
				return ErrorCode.USER_INVALID_PASSOWRD;
			case 4:
				return ErrorCode.INVALID_IDENTIFIER;
		
		default:
			return ErrorCode.UNDEFINED;
		}
	}
}
