/*
 * Holds a license response as raw XML text together with a Result, Report and ErrorCode;
 * getLicense passes that text and a caller-chosen path to License.saveToFile and returns its
 * License.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.license.License;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class GetLicenseMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private String mLicenseXml;
	
	public enum ErrorCode {
		UNDEFINED
	}
	
	public GetLicenseMessage(Result result, String licenseXml, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mLicenseXml = licenseXml;
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	/**
	 * Nothing is cached, so each call runs License.saveToFile again; an Apiv2Exception from it
	 * reaches the caller unchanged.
	 */
	public License getLicense(String filepath) throws Apiv2Exception{
		return License.saveToFile(filepath, mLicenseXml);
	}

	public static ErrorCode getErrorCode(int result) {
			return ErrorCode.UNDEFINED;
	}
}
