package com.ht.serverservice.apiv2.param.filestree;

import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.param.Apiv2Exception;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "FilesTree")
@Order(elements = { "AbsoluteFilePath", "FilesList" })
public class FilesTree extends File {
	
	/*
	 * -------------------------------------------------------------
	 * Constants definitions
	 * -------------------------------------------------------------
	 */

	protected static final long serialVersionUID 		= 1L;

	protected static final String DEFAULT_XML_VERSION	= "1.0";
	protected static final String FILESTREEXML_FILEEXT	= ".filestree";
	/*
	 * -------------------------------------------------------------
	 * Xml Attributes definitions
	 * -------------------------------------------------------------
	 */
	@Attribute(name = "version", required = true)
	private String			mXmlVersion 	= DEFAULT_XML_VERSION;
	
	
	@Attribute(name = "uniqueId", required = false)
	private String			mUniqueId;
		
	@Attribute(name = "distributionVersion", required = false)
	private String 							mDistributionVersion;
	
	@Element(name = "AbsoluteFilePath", required = false)
	private String 						mAbsoluteFilePath;
	
	@ElementList(name = "FilesList")
	public ArrayList<FileXml> 			mFilesLst;

	/**
	 * The interface for progress scanner listener.
	 * 
	 */
	public static interface FilesTreeXmlListener {
	    public void onLoadProgress(long progress, long total);
	}
	private static FilesTreeXmlListener mFilesTreeXmlListener					= null;
	private static long 				mLoadedFilesTotal						= 0;
	private static long 				mLoadedFilesProgress					= 0;
	
	/**
	 * Constructor
	 */
	public FilesTree() {
		super("");
	}
	
	/**
	 * Constructor
	 * 
	 * @param pathname
	 */
	public FilesTree(String distributionVersion, String pathname) {
		super(pathname);
		if (!distributionVersion.equals(""))
			mDistributionVersion 		= distributionVersion;
		
		if (!pathname.equals(""))
			mAbsoluteFilePath 			= pathname;
		
		mFilesLst 						= new ArrayList<FileXml>();
	}
	
	/**
	 * Constructor
	 */
	public FilesTree(String distributionVersion, String pathname, ArrayList<FileXml> filesLst) {
		super(pathname);
		if (!distributionVersion.equals(""))
			mDistributionVersion 		= distributionVersion;
		if (!pathname.equals(""))
			mAbsoluteFilePath 			= pathname;
		mFilesLst 						= filesLst;
	}
	
	public static FilesTree createFromRootPath(String distributionVersion, String rootPath, FilesTreeXmlListener listener) throws NoSuchAlgorithmException, IOException {
		mFilesTreeXmlListener			= listener;
		mLoadedFilesTotal 				= 0;
		mLoadedFilesProgress			= 0;
		return (FilesTree.folderIterator(new FilesTree(distributionVersion, rootPath), ""));
	}
	
	/**
	 * Static compare of two objects FilesTree
	 * @param one
	 * @param two
	 * @return true if all the parameters of the same object are the same
	 */
	public static boolean isEqual(FilesTree one, FilesTree two) {
		if(one != null && two != null) {
			try {
				FilesTree tmp1 = FilesTree.getFilesTreeFromXml(one.toXml());
				FilesTree tmp2 = FilesTree.getFilesTreeFromXml(two.toXml());
				return tmp1.toXml().equals(tmp2.toXml());
				
			} catch (Apiv2Exception e) {
				return false;
			}
		}
		else return false;
	}
				
	public static FilesTree saveToFile(String filepath, String filesTreeXml) throws Apiv2Exception {
		File root 												= new File(filepath);
		if (!root.exists()) {
			root.mkdirs();
			root.mkdir();
		}
		if (!root.canWrite())
			throw (new Apiv2Exception(Apiv2Exception.BasicType.SECURITY));
		
		/* Write data ! */
		if (filesTreeXml != null) {
			File filesTreeXmlFile 								= new File(root, FilesTree.FILESTREEXML_FILEEXT);
			try {
				FileWriter 										fw 	= new FileWriter(filesTreeXmlFile.getAbsoluteFile());
				BufferedWriter 									bw 	= new BufferedWriter(fw);
				bw.write(filesTreeXml);
				bw.close();
				filesTreeXmlFile.setReadable(true, false);
				filesTreeXmlFile.setExecutable(true, false);
				filesTreeXmlFile.setWritable(true, false);
		    } catch (Exception e) { 
		    	e.printStackTrace();
		    }
		}
		return readFromFile(filepath);
	}
	
	public static FilesTree readFromFile(String filepath) throws Apiv2Exception {
		FilesTree filesTreeXmlRead 												= null;

		File root 																= new File(filepath);
		File writingSessionsFile 												= new File(root, FilesTree.FILESTREEXML_FILEEXT);
		
		if (!writingSessionsFile.exists()) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.OUTOFSYNC));
		}
		
		/*
		 * Here files exists and are ok
		 * ---------------------------- 
		 */
		String content 															= "";
		try {
			String sCurrentLine;
			FileReader fr 														= new FileReader(writingSessionsFile.getAbsoluteFile());
			BufferedReader br 													= new BufferedReader(fr);
			
			while ((sCurrentLine = br.readLine()) != null)
				content 														+= sCurrentLine;
			br.close();
		} catch (Exception e) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
		}
		filesTreeXmlRead 														= FilesTree.getFilesTreeFromXml(content);
		
		return filesTreeXmlRead;
	}
	
	/**
	 * 
	 * Get the distribution version.
	 * 
	 * @return the DistributionVersion
	 */
	public String getDistributionVersion() {
		if (mDistributionVersion == null)
			return "";
		return mDistributionVersion;
	}				
	
	/**
	 * Get the Build, derived from the MD5 of all file checksums
	 * @return
	 */
	public String getBuild() {
		MessageDigest md;
		try {
			md 			= MessageDigest.getInstance("MD5");

	        for (FileXml file : mFilesLst) {
	        	byte[] data = file.getXmlMd5CheckSum().getBytes();
	        	md.update(data, 0, data.length);
	        }        	
	        
	        BigInteger bigInteger 			= new BigInteger(1,md.digest());
	        String buildHex 				= bigInteger.toString(16);
	        String build 					= "";
	        
	        for (String b : buildHex.replaceAll("..", "$0-").split("-")) {
	        	build 						+= String.valueOf(Integer.valueOf(b, 16)) + ".";
	        }
			return build;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public List<FileXml> getXmlFilesList() {
		return mFilesLst;
	}
	
	public String getXmlAbsolutePath() {
		return mAbsoluteFilePath;
	}
	
	public boolean addFile(FileXml file) {
		return mFilesLst.add(file);
	}
	
	public boolean removeFile(FileXml file) {
		return mFilesLst.remove(file);
	}
	
	public String toXml() throws Apiv2Exception {
		String xml = "";
		
		try {
			ByteArrayOutputStream out 									= new ByteArrayOutputStream();
			Persister serializer 										= new Persister();
			serializer.write(this, out);
			xml 														= new String(out.toByteArray(), "UTF-8");
			out.close();
		} catch (Exception e) {
			throw new Apiv2Exception(Apiv2Exception.BasicType.IO);
		}
		return sanitizeXmlString(xml);
	}
	
	/* Removes characters outside the accepted set */
	private static String sanitizeXmlString(String xmlString) {
		if (xmlString != null && !xmlString.isEmpty()) {
			return xmlString.replaceAll("[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\u10000-\\u10FFFF]", "");
		}
		return xmlString;
	}

	/* Recursively adds every file below the given folder to the tree */
	private static FilesTree folderIterator(FilesTree rootFolder, String relativeFolder) throws NoSuchAlgorithmException, IOException {
		
		File root 												= new File(rootFolder.getPath(), relativeFolder);
		File[] list 											= root.listFiles();
	    if (list == null) return null;
	    mLoadedFilesTotal 										+= list.length;
	    for (File f : list) {
	        if (f.isDirectory()) {
	            folderIterator(rootFolder, Paths.get(rootFolder.getPath()).relativize(Paths.get(f.getPath())).toString());
	        }
	        else {
	        	/* New file founded */
	        	if (!relativeFolder.equals(""))
	        		rootFolder.addFile(new FileXml(rootFolder, 
	        										relativeFolder + "/" + f.getName()));
	        	else rootFolder.addFile(new FileXml(rootFolder, f.getName()));
	        	if (mFilesTreeXmlListener != null)
	        		mFilesTreeXmlListener.onLoadProgress(mLoadedFilesProgress++, mLoadedFilesTotal);
	        }
	    }
	    return rootFolder;
	}
	
	public static FilesTree getFilesTreeFromXml(String filesTreeXml) throws Apiv2Exception {
		try {
			FilesTree filesTreeXmlRead 			= null;
			
			Persister serializer				= new Persister();
			ByteArrayInputStream in 			= new ByteArrayInputStream(filesTreeXml.getBytes("UTF-8"));
			try {
				filesTreeXmlRead 				= serializer.read(FilesTree.class, in);
				in.close();
			} catch (Exception e) {
				throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
			}
			return valid(filesTreeXmlRead);
		} catch (IOException e) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
		}
	}
	
	private static FilesTree valid(FilesTree filesTreeXml) throws Apiv2Exception {
		
		/* UniqueId Check */
		if (filesTreeXml.mUniqueId == null) {
			filesTreeXml.mUniqueId 				= ServerRequest.getUniqueIdentifier();
		} else if (!filesTreeXml.mUniqueId.equals(ServerRequest.getUniqueIdentifier())) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.CLONED));
		}
		
		return filesTreeXml;
	}
}
