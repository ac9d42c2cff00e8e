/*
 * Holds one profile entry read from XML by the Simple framework: the UUID attribute the server
 * gave it and the fields that CreateProfileTask and ModifyProfileTask send; the getters return
 * the parsed values unchanged, including null for absent elements.
 */
package com.ht.serverservice.apiv2.param.profiles;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Element(name = "Profile")
@Order(elements = { "Email", "DisabilityName", "DisplayName", "Birthday", "Gender", "IsLocked" })
public class Profile {

	@Attribute(name = "UUID", required = true)
	private String		mUUID;

	@Element(name = "Email", required = false)
	private String		mEmail;

	@Element(name = "DisabilityName", required = false)
	private String		mDisabilityName;

	@Element(name = "DisplayName", required = false)
	private String		mDisplayName;

	@Element(name = "Birthday", required = false)
	private String		mBirthday;

	@Element(name = "Gender", required = false)
	private String		mGender;

	@Element(name = "IsLocked", required = false)
	private String		mIsLocked;

	public String getUUID() {
		return mUUID;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getDisabilityName() {
		return mDisabilityName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public String getGender() {
		return mGender;
	}

	public boolean isLocked() {
		return "1".equals(mIsLocked);
	}
}
