/*
 * Holds the outcome of a cloud picture download: a Result and Report on TaskMessage, the list of
 * downloaded picture Files and an ErrorCode.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class GetPictureFromCloudMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private List<File> mDownloadedPictureLst;
	
	
	public enum ErrorCode {
		UNDEFINED
	}
	
	public GetPictureFromCloudMessage(Result result, List<File> downloadedPictureLst, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mErrorCode = errorCode;
		this.mDownloadedPictureLst = downloadedPictureLst;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	/**
	 * Hands back the very list reference given to the constructor, so edits made through it show
	 * in this message too.
	 */
	public List<File> getDownloadedPictureLst(){
		return mDownloadedPictureLst;
	}

	public static ErrorCode getErrorCode(int result) {
			return ErrorCode.UNDEFINED;
	}
}
