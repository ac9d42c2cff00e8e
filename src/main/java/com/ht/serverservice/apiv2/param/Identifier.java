package com.ht.serverservice.apiv2.param;

import java.io.ByteArrayOutputStream;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "Identifier") 
/*
 * XML FORMAT
 * 
 * <Identifier ProductUUID="" ApplicationUUID="">
 * 		<ProductVersion></ProductVersion>
 * 		<ComputerInfo></ComputerInfo>
 * </Identifier>
*/

@Order(elements = { "ProductVersion", "ComputerInfo" })
public class Identifier {
	
	@Attribute(name = "ProductUUID", required = true)
	private String 			mProductUUID;
	
	@Attribute(name = "ApplicationUUID", required = true)
	private String 			mApplicationUUID;
	
	@Element(name = "ProductVersion", required = true)
	private String 			mProductVersion;
			
	@Element(name = "ComputerInfo", type = ComputerInfo.class, required = true)
	private ComputerInfo	mComputerInfo;

	public Identifier(String productUUID, String applicationUUID, String productVersion, ComputerInfo computerInfo) {
		this.mProductUUID				= productUUID;
		this.mApplicationUUID			= applicationUUID;
		this.mProductVersion			= productVersion;
		this.mComputerInfo				= computerInfo;
	}
		
	public String toXml() throws Apiv2Exception {
		String xml = "";

		try {
			ByteArrayOutputStream out 	= new ByteArrayOutputStream();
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
	private String sanitizeXmlString(String xmlString) {
		if (xmlString != null && !xmlString.isEmpty()) {
			return xmlString.replaceAll("[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\u10000-\\u10FFFF]", "");
		}
		return xmlString;
	}
}
