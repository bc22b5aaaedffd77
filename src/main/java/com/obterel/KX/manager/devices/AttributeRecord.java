/*
 * One raised-alert record in AlertRegistry: a map holding the class name, the attribute name and
 * the attribute's value under the keys class, attribute and value.
 */
package com.obterel.KX.manager.devices;

import java.util.HashMap;

public class AttributeRecord extends HashMap<String, Object> {
	public AttributeRecord(String clazz, String attribute, Object value) {
		put("class", clazz);
		put("attribute", attribute);
		put("value", value);
	}
}
