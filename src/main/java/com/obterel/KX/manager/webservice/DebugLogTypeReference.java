/*
 * Names the Jackson target type "list of maps from String to Object", so an ObjectMapper can read
 * a JSON array of objects into that shape.
 */
package com.obterel.KX.manager.webservice;

import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

class DebugLogTypeReference extends TypeReference<ArrayList<Map<String, Object>>> {

	final TestResource owner;

	DebugLogTypeReference(TestResource owner) {
		this.owner = owner;
	}

}
