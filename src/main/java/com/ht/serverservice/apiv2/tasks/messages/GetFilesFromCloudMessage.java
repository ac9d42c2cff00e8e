/*
 * Holds the outcome of a cloud file download: a Result and Report on TaskMessage, the list of
 * downloaded File objects and an ErrorCode.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class GetFilesFromCloudMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private List<File> mDownloadedFileLst;
	
	
	public enum ErrorCode {
		UNDEFINED
	}
	
	public GetFilesFromCloudMessage(Result result, List<File> downloadedFileLst, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mErrorCode = errorCode;
		this.mDownloadedFileLst = downloadedFileLst;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	/**
	 * Returns the same list reference the constructor received, so changes made through it are
	 * seen by every holder of this message.
	 */
	public List<File> getDownloadedFileLst(){
		return mDownloadedFileLst;
	}

	public static ErrorCode getErrorCode(int result) {
			return ErrorCode.UNDEFINED;
	}
}
