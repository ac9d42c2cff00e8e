/*
 * Holds a machine identity that Simple XML serializes: optional Name and Domain attributes, plus
 * four required elements written in Param1 to Param4 order, which the platform retrievers fill
 * with hardware identifiers.
 */
package com.ht.serverservice.apiv2.param;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "ComputerInfo")
@Order(elements = { "Param1", "Param2", "Param3", "Param4"})
public class ComputerInfo {

	@Attribute(name = "Name", required = false)
	public String Name;
	
	@Attribute(name = "Domain", required = false)
	public String Domain;

	@Element(name = "Param1", required = true)
	public String Param1;

	@Element(name = "Param2", required = true)
	public String Param2;

	@Element(name = "Param3", required = true)
	public String Param3;

	@Element(name = "Param4", required = true)
	public String Param4;
}
