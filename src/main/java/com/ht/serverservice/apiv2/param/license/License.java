/*
 * Holds the license the server returns for this machine: the activation it was granted for and
 * the uniqueId of the machine. saveToFile writes the XML into the .license file of a folder and
 * reads it back; a license whose uniqueId is not this machine's is refused as CLONED.
 */
package com.ht.serverservice.apiv2.param.license;

import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.param.Apiv2Exception;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "License")
@Order(elements = { "Email", "ActivationKey", "AccountId" })
public class License {

	protected static final String LICENSE_FILEEXT 	= ".license";

	@Attribute(name = "uniqueId", required = false)
	private String			mUniqueId;

	@Element(name = "Email", required = false)
	private String			mEmail;

	@Element(name = "ActivationKey", required = false)
	private String			mActivationKey;

	@Element(name = "AccountId", required = false)
	private String			mAccountId;

	public static License saveToFile(String filepath, String licenseXml) throws Apiv2Exception {
		File root 	= new File(filepath);
		root.mkdirs();
		if (!root.canWrite())
			throw (new Apiv2Exception(Apiv2Exception.BasicType.SECURITY));

		/* Write data ! */
		if (licenseXml != null) {
			try {
				Files.write(new File(root, LICENSE_FILEEXT).toPath(), licenseXml.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
			}
		}
		return readFromFile(filepath);
	}

	public static License readFromFile(String filepath) throws Apiv2Exception {
		File licenseFile 	= new File(filepath, LICENSE_FILEEXT);

		if (!licenseFile.exists()) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.OUTOFSYNC));
		}
		License license;
		try {
			license 		= new Persister().read(License.class, licenseFile);
		} catch (Exception e) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
		}
		/* UniqueId Check */
		if (license.mUniqueId == null) {
			license.mUniqueId 	= ServerRequest.getUniqueIdentifier();
		} else if (!license.mUniqueId.equals(ServerRequest.getUniqueIdentifier())) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.CLONED));
		}
		return license;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getActivationKey() {
		return mActivationKey;
	}

	public String getAccountId() {
		return mAccountId;
	}
}
