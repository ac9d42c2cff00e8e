/*
 * Holds a files-tree response as raw XML text together with a Result, Report and ErrorCode;
 * getFilesTreeXml hands that text and a caller-chosen path to FilesTree.saveToFile to obtain a
 * FilesTree.
 */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.filestree.FilesTree;
import com.ht.serverservice.report.Report;

import java.io.Serializable;

public class GetFilesTreeMessage extends TaskMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private ErrorCode mErrorCode;
	private String mFilesTreeXml;
	
	public enum ErrorCode {
		UNDEFINED
	}
	
	public GetFilesTreeMessage(Result result, String xmlFilesTree, ErrorCode errorCode, Report report)
	{
		super(result, report);
		this.mFilesTreeXml = xmlFilesTree;
		this.mErrorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return mErrorCode;
	}
	
	/**
	 * Nothing is cached, so each call repeats the FilesTree.saveToFile work with the stored XML;
	 * any Apiv2Exception it raises passes straight to the caller.
	 */
	public FilesTree getFilesTreeXml(String filepath) throws Apiv2Exception{
		return FilesTree.saveToFile(filepath, mFilesTreeXml);
	}

	public static ErrorCode getErrorCode(int result) {
			return ErrorCode.UNDEFINED;
	}
}
