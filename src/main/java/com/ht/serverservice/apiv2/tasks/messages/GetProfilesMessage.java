/*
 * Holds a profiles response as raw XML text together with a Result, Report and ErrorCode;
 * getProfiles passes that text and a caller-chosen path to Profiles.saveToFile and returns its
 * Profiles.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.profiles.Profiles;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class GetProfilesMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private String mProfilesXml;
	
	public enum ErrorCode {
		UNDEFINED
	}
	
	public GetProfilesMessage(Result result, String xmlProfiles, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mProfilesXml = xmlProfiles;
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	/**
	 * No result is kept, so each call runs Profiles.saveToFile again; an Apiv2Exception from it
	 * reaches the caller.
	 */
	public Profiles getProfiles(String filepath) throws Apiv2Exception{
		return Profiles.saveToFile(filepath, mProfilesXml);
	}

	public static ErrorCode getErrorCode(int result) {
			return ErrorCode.UNDEFINED;
	}
}
