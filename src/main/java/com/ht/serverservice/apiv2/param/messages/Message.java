/*
 * Holds one message entry read from XML by the Simple framework: its Id attribute and its text.
 */
package com.ht.serverservice.apiv2.param.messages;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Text;

@Element(name = "Message")
public class Message {

	@Attribute(name = "Id", required = true)
	private int			mId;

	@Text(required = false)
	private String		mText;

	public int getMessageId() {
		return mId;
	}

	public String getText() {
		return mText;
	}
}
