/*
 * Holds the profiles the server keeps for this account, as GetProfiles returns them. saveToFile
 * writes the XML into the .profiles file of a folder and reads it back; a list whose uniqueId is
 * not this machine's is refused as CLONED.
 */
package com.ht.serverservice.apiv2.param.profiles;

import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.param.Apiv2Exception;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "Profiles")
public class Profiles {

	protected static final String PROFILES_FILEEXT 	= ".profiles";

	@Attribute(name = "uniqueId", required = false)
	private String				mUniqueId;

	@ElementList(name = "ProfileLst", required = false)
	private ArrayList<Profile>	mProfileLst;

	public static Profiles saveToFile(String filepath, String profilesXml) throws Apiv2Exception {
		File root 	= new File(filepath);
		root.mkdirs();
		if (!root.canWrite())
			throw (new Apiv2Exception(Apiv2Exception.BasicType.SECURITY));

		/* Write data ! */
		if (profilesXml != null) {
			try {
				Files.write(new File(root, PROFILES_FILEEXT).toPath(), profilesXml.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
			}
		}
		return readFromFile(filepath);
	}

	public static Profiles readFromFile(String filepath) throws Apiv2Exception {
		File profilesFile 	= new File(filepath, PROFILES_FILEEXT);

		if (!profilesFile.exists()) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.OUTOFSYNC));
		}
		Profiles profiles;
		try {
			profiles 		= new Persister().read(Profiles.class, profilesFile);
		} catch (Exception e) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
		}
		/* UniqueId Check */
		if (profiles.mUniqueId == null) {
			profiles.mUniqueId 	= ServerRequest.getUniqueIdentifier();
		} else if (!profiles.mUniqueId.equals(ServerRequest.getUniqueIdentifier())) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.CLONED));
		}
		return profiles;
	}

	public List<Profile> getProfileLst() {
		return mProfileLst;
	}
}
