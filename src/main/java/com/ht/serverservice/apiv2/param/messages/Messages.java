/*
 * Holds the messages the server has for this machine, as GetMessages returns them. saveToFile
 * writes the XML into the .messages file of a folder and reads it back; a list whose uniqueId is
 * not this machine's is refused as CLONED.
 */
package com.ht.serverservice.apiv2.param.messages;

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

@Root(name = "Messages")
public class Messages {

	protected static final String MESSAGES_FILEEXT 	= ".messages";

	@Attribute(name = "uniqueId", required = false)
	private String				mUniqueId;

	@ElementList(name = "MessageLst", required = false)
	private ArrayList<Message>	mMessageLst;

	public static Messages saveToFile(String filepath, String messagesXml) throws Apiv2Exception {
		File root 	= new File(filepath);
		root.mkdirs();
		if (!root.canWrite())
			throw (new Apiv2Exception(Apiv2Exception.BasicType.SECURITY));

		/* Write data ! */
		if (messagesXml != null) {
			try {
				Files.write(new File(root, MESSAGES_FILEEXT).toPath(), messagesXml.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
			}
		}
		return readFromFile(filepath);
	}

	public static Messages readFromFile(String filepath) throws Apiv2Exception {
		File messagesFile 	= new File(filepath, MESSAGES_FILEEXT);

		if (!messagesFile.exists()) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.OUTOFSYNC));
		}
		Messages messages;
		try {
			messages 		= new Persister().read(Messages.class, messagesFile);
		} catch (Exception e) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.IO, e));
		}
		/* UniqueId Check */
		if (messages.mUniqueId == null) {
			messages.mUniqueId 	= ServerRequest.getUniqueIdentifier();
		} else if (!messages.mUniqueId.equals(ServerRequest.getUniqueIdentifier())) {
			throw (new Apiv2Exception(Apiv2Exception.BasicType.CLONED));
		}
		return messages;
	}

	public List<Message> getMessageLst() {
		return mMessageLst;
	}
}
