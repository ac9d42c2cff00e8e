package com.ht.serverservice.apiv2.param.accounts;

import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.crypt.EncryptTool;
import com.ht.serverservice.apiv2.param.Apiv2Exception;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "AccountsInfo")
@Order(elements = { "SyncDate", "AccountLst" })
public class Accounts {
	
	/*
	 * -------------------------------------------------------------
	 * Constants definitions
	 * -------------------------------------------------------------
	 */

	/* Key password */
	protected static final String PASSWORD 				= "ACCOUNTS_KEY_PLACEHOLDER";
	protected static final String ACCOUNTS_FILEEXT 		= ".accounts";
	protected static final int DEFAULT_SERVER_SYNC_DELAY_DAYS = 30;
		
	@Attribute(name = "uniqueId", required = false)
	private String						mUniqueId;
	
	@Element(name = "SyncDate", required = false)
	private String 						mSyncDate;
	
	@ElementList(name = "AccountLst", required = false)
	private ArrayList<Account>			mAccountLst;
		
	/**
	 * Static compare of two objects Accounts, ignoring the sync date
	 * @param one
	 * @param two
	 * @return true if all the parameters of the same object are the same
	 */
	public static boolean isEqual(Accounts one, Accounts two) {
		if(one != null && two != null) {
			try {
				Accounts tmp1 = Accounts.getAccountsFromXml(one.toXml());
				Accounts tmp2 = Accounts.getAccountsFromXml(two.toXml());
				tmp1.mSyncDate = tmp2.mSyncDate = null;
				
				return tmp1.toXml().equals(tmp2.toXml());

			} catch (Apiv2Exception e) {
				return false;
			}
		}
		else
			return false;
	}
				
	public static Accounts saveToFile(String filepath, String accountsXml) throws Apiv2Exception {
		File root 	= new File(filepath);
		if (!root.exists()) {
			root.mkdirs();
			root.mkdir();
		}
		if (!root.canWrite())
			throw (new Apiv2Exception(Apiv2Exception.BasicType.SECURITY));
		
		/* Write data ! */
		if (accountsXml != null) {
			File accountsFile = new File(root, Accounts.ACCOUNTS_FILEEXT);
			try {
				FileWriter 		fw 	= new FileWriter(accountsFile.getAbsoluteFile());
				BufferedWriter 	bw 	= new BufferedWriter(fw);
				bw.write(EncryptTool.encrypt(accountsXml, PASSWORD));
				bw.close();
				accountsFile.setReadable(true, false);
				accountsFile.setExecutable(true, false);
				accountsFile.setWritable(true, false);
		    } catch (Exception e) { 
		    	e.printStackTrace();
		    }
		}
		return readFromFile(filepath);
	}
	
	public static Accounts readFromFile(String filepath) throws Apiv2Exception 
	{
		File root 			= new File(filepath);
		File accountsFile 	= new File(root, Accounts.ACCOUNTS_FILEEXT);
		
		if (!accountsFile.exists()) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.OUTOFSYNC));
		}
		/*
		 * Here files exists and are ok
		 * ---------------------------- 
		 */
		String 		content 		= "";
		try {
			String 		sCurrentLine;
			FileReader 	fr 				= new FileReader(accountsFile.getAbsoluteFile());
			BufferedReader br 			= new BufferedReader(fr);
			
			while ((sCurrentLine = br.readLine()) != null)
				content 				+= sCurrentLine;
			br.close();
		} 
		catch (Exception e) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
		}
		return getAccountsFromXml(
					EncryptTool.decrypt(
							content, 
							Accounts.PASSWORD
						)
					);
	}
	
	public List<Account> getAccountLst() {
		return mAccountLst;
	}
	
	public String toXml() throws Apiv2Exception {
		String xml = "";

		try {
			ByteArrayOutputStream out	= new ByteArrayOutputStream();
			Persister serializer		= new Persister();
			serializer.write(this, out);
			xml 						= new String(out.toByteArray(), "UTF-8");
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
	
	private Date getSyncDate() {
		try {
			SimpleDateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return (Date) formatter.parse(mSyncDate);
		} 
		catch (Exception e) {
			return null;
		}
	}

	private static Accounts getAccountsFromXml(String accountsXml) throws Apiv2Exception {
		try {
			Accounts accountsRead 		= null;
			
			Persister serializer		= new Persister();
			ByteArrayInputStream in 	= new ByteArrayInputStream(accountsXml.getBytes("UTF-8"));
			try {
				accountsRead 			= serializer.read(Accounts.class, in);
				in.close();
			} catch (Exception e) {
				throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
			}
			return valid(accountsRead);
		} catch (IOException e) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
		}
	}
	
	private static Accounts valid(Accounts accounts) throws Apiv2Exception {
		
		/* UniqueId Check */
		if (accounts.mUniqueId == null) {
			accounts.mUniqueId 			= ServerRequest.getUniqueIdentifier();
		} else 
		if (!accounts.mUniqueId.equals(ServerRequest.getUniqueIdentifier())) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.CLONED));
		}
		
		/* SyncDate Check */
		if (accounts.getSyncDate() == null) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.OUTOFSYNC));
		}
		
		Calendar calendarAddTime 				= Calendar.getInstance();
		Calendar calendarRemoveTime 			= Calendar.getInstance();
		calendarAddTime.setTime(accounts.getSyncDate());
		calendarRemoveTime.setTime(accounts.getSyncDate());
		calendarAddTime.add(Calendar.DATE, 		DEFAULT_SERVER_SYNC_DELAY_DAYS);
		calendarRemoveTime.add(Calendar.DATE, 	-DEFAULT_SERVER_SYNC_DELAY_DAYS);
		
		Date expirationDateFuture 				= calendarAddTime.getTime();
		Date expirationDatePast 				= calendarRemoveTime.getTime();
		Date currentDate 						= new Date();
		
		if (!((currentDate.after(expirationDatePast)) && (currentDate.before(expirationDateFuture)))) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.OUTOFSYNC));
		}
		
		return accounts;
	}
}
