/*
 * Holds a messages response as raw XML text together with a Result, Report and ErrorCode;
 * getMessages passes that text and a caller-chosen path to Messages.saveToFile and returns its
 * Messages.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.messages.Messages;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class GetMessagesMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private String mMessagesXml;
	
	public enum ErrorCode {
		UNDEFINED
	}
	
	public GetMessagesMessage(Result result, String xmlMessages, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mMessagesXml = xmlMessages;
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	/**
	 * Nothing is cached, so every call runs Messages.saveToFile anew; any Apiv2Exception it throws
	 * propagates to the caller.
	 */
	public Messages getMessages(String filepath) throws Apiv2Exception{
		return Messages.saveToFile(filepath, mMessagesXml);
	}

	public static ErrorCode getErrorCode(int result) {
			return ErrorCode.UNDEFINED;
	}
}
