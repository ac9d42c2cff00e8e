/*
 * Describes one file as a File subclass that serializes its relative path, MD5 checksum and size.
 * Each path constructor fills these fields once: for a regular file it reads the content through
 * checkSum and records the length, otherwise the checksum is empty and size zero. equals matches
 * on checksum and relative path only.
 */
package com.ht.serverservice.apiv2.param.filestree;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "File") 
@Order(elements = { "RelativeFilePath", "Md5CheckSum", "Size" })
public class FileXml extends File {

	/**
	 * The File Xml element. This class extends File and add XML support to 
	 * that file. Such as, the ability of serialization, but it include also new fields
	 * which describe the file data integrity.
	 */
	private static final long serialVersionUID 	= 1L;
	private static final String EMPTY_VALUE 	= "UNKNOW";
	
	@Element(name = "RelativeFilePath") 
	private String 	mRelativeFilePath;
	
	@Element(name = "Md5CheckSum") 
	private String 	mMd5CheckSum;
	
	@Element(name = "Size") 
	private long 	mSize;
	
	// Fields stay null and zero until filled from the XML elements.
	public FileXml() {
		super("");
	}
	
	public FileXml(String pathname) throws NoSuchAlgorithmException, IOException {
		super(pathname);
		
		mRelativeFilePath 	= pathname;
		
		// An empty path is stored as the placeholder, so RelativeFilePath is never empty.
		if (pathname.equals(""))
			mRelativeFilePath = EMPTY_VALUE;
		else mRelativeFilePath = pathname;
		
		if (this.isFile()) {
			mMd5CheckSum 	= checkSum(pathname, this);
			mSize 			= this.length();
		}
		else {
			mMd5CheckSum	= "";
			mSize 			= 0;
		}
	}
	
	public FileXml(File parent, String child) throws NoSuchAlgorithmException, IOException {
		super(parent, child);
		if (child.equals(""))
			mRelativeFilePath = EMPTY_VALUE;
		else mRelativeFilePath = child;
				
		if (this.isFile()) {
			// The read path joins parent and child with "/", e.g. "dist" and "lib/a.jar" give
			// "dist/lib/a.jar", while mRelativeFilePath keeps only the child.
			mMd5CheckSum 	= checkSum(parent.getPath() + "/" + child, this);
			mSize 			= this.length();
		}
		else {
			mMd5CheckSum	= "";
			mSize 			= 0;
		}
	}
	
	@Override
	public boolean equals(Object object) {
		// Size is not compared.
		if (this.mMd5CheckSum.equals(((FileXml) object).getXmlMd5CheckSum()) && this.getXmlRelativeFilePath().equals(((FileXml) object).getXmlRelativeFilePath())) {
			return true;
		}
		return false;
	}
			
	public String getXmlRelativeFilePath() {
		return mRelativeFilePath;
	}
	
	public String getXmlMd5CheckSum() {
		return mMd5CheckSum;
	}

	public long getXmlSize() {
		return mSize;
	}

	/* MD5 checksum of the file content, as lowercase hex */
	private String checkSum(String absoluteFilePath, File file) throws IOException, NoSuchAlgorithmException {
		FileInputStream fis 		= new FileInputStream(absoluteFilePath);
		MessageDigest md 			= MessageDigest.getInstance("MD5");
		
		// Hashing stops after the length measured here, so bytes appended during reading are
		// ignored.
		long bytesToRead 			= file.length();
		int bytesRead;
		int chunkSize;
		byte[] buffer 				= new byte[32768];
		
		/* 
		 * Ensure we don't read bunches more bytes than specified in the argument 
		 */
		while (bytesToRead > 0) {
			// A 70000-byte file is read as 32768, 32768, then 4464 bytes.
			chunkSize 				= (int) Math.min(buffer.length, bytesToRead);
			bytesRead 				= fis.read(buffer, 0, chunkSize);
			// Read returns -1 at end of stream, ending the loop early if the file shrank.
			if (bytesRead < 0) {
				break; 
			}
			// A partial read is copied so only the bytes actually read are hashed.
			if (bytesRead == buffer.length)
				md.update(buffer);
			else {
				byte[] temp 		= new byte[bytesRead];
				System.arraycopy(buffer, 0, temp, 0, bytesRead);
				md.update(temp);
			}
			bytesToRead 			-= bytesRead;
		}
		
		fis.close();
	
		StringBuilder builder 	= new StringBuilder();
	    for (byte b : md.digest()) {
	    	// Each byte becomes high then low nibble, masked against sign extension, e.g. 0xA5
	    	// gives "a" then "5"; a 16-byte digest yields 32 characters.
	    	builder.append(Integer.toHexString((b >> 4) & 0xf));
	    	builder.append(Integer.toHexString(b & 0xf));
	    }
	    return builder.toString();
	}
}
