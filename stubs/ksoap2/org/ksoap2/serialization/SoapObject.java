/*
 * Stand-in for ksoap2's SoapObject: a named element in a namespace with ordered, named
 * properties, as sendTrafficDataService builds and reads them.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

	final String namespace;
	final String name;
	final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}

	public String getPropertyAsString(String name) {
		if (!properties.containsKey(name)) {
			throw new RuntimeException("illegal property: " + name);
		}
		return String.valueOf(properties.get(name));
	}
}
