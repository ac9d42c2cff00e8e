/*
 * Holds one account entry read from XML by the Simple framework: the Id attribute must be present,
 * the four optional elements are written in the order set by @Order, and the getters return the
 * parsed values unchanged, including null for absent elements.
 */
package com.ht.serverservice.apiv2.param.accounts;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Element(name = "Account")
@Order(elements = { "FirstName", "LastName", "Email", "CustomLabel" })
public class Account {
		
	@Attribute(name = "Id", required = true)
	private int			mId;
		
	@Element(name = "FirstName", required = false)
	private String		mFirstName;
	
	@Element(name = "LastName", required = false)
	private String		mLastName;
	
	@Element(name = "Email", required = false)
	private String		mEmail;
	
	@Element(name = "CustomLabel", required = false)
	private String		mCustomLabel;
		
	public int getAccountId() {
		return mId;
	}
	
	public String getFirstName() {
		return mFirstName;
	}
	
	public String getLastName() {
		return mLastName;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getCustomLabel() {
		return mCustomLabel;
	}
}
