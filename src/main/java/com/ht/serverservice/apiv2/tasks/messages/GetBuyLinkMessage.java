/*
 * Holds the outcome of a buy-link request: a Result and Report on TaskMessage, plus the returned
 * URL string and an ErrorCode.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class GetBuyLinkMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private String mUrl;
	
	public enum ErrorCode {
		UNDEFINED
	}
	
	public GetBuyLinkMessage(Result result, String url, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mUrl = url;
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	public String getUrl(){
		return mUrl;
	}

	/**
	 * Ignores its argument; the enum has only UNDEFINED, so every code, 0 and negatives included,
	 * maps to it.
	 */
	public static ErrorCode getErrorCode(int result) {
			return ErrorCode.UNDEFINED;
	}
}
