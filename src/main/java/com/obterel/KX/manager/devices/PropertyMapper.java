/*
 * Maps device property names (as the device and the REST API spell them) onto the bean accessors
 * of a device class: a name N matches getN/isN and setN, ignoring case. Values travel as text in
 * QueryParams and are converted to the setter's parameter type (int, boolean, String, ...).
 */
package com.obterel.KX.manager.devices;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.manager.facade.QueryParams;

public class PropertyMapper {
	private static final Logger LOG = Log.getLogger(PropertyMapper.class);
	private final String[] names;
	private final Map<String, String> byLowerName = new HashMap<String, String>();
	private final Map<String, Method> methods = new HashMap<String, Method>();

	public PropertyMapper(Class<?> beanClass, String[] names) {
		this.names = names;
		for (Method m : beanClass.getMethods())
			methods.put(m.getName().toLowerCase() + "/" + m.getParameterTypes().length, m);
		for (String name : names)
			byLowerName.put(name.toLowerCase(), name);
	}

	private Method getter(String name) {
		Method g = methods.get("get" + name.toLowerCase() + "/0");
		return g != null ? g : methods.get("is" + name.toLowerCase() + "/0");
	}

	public String[] getNames() {
		return names;
	}

	/**
	 * The table's spelling of key, or null when the table does not hold it.
	 */
	public String findName(String key) {
		return key == null ? null : byLowerName.get(key.toLowerCase());
	}

	public QueryParams getValues(Object bean) {
		return collectValues(names, bean, null, null);
	}

	/**
	 * Adds to into (a new map when null) the text value of every name in which (table names or
	 * not) that has a getter and a non-null value, leaving out the names in skip.
	 */
	public QueryParams collectValues(String[] which, Object bean, QueryParams into, String[] skip) {
		QueryParams result = into == null ? new QueryParams() : into;
		for (String name : which) {
			if (contains(skip, name))
				continue;
			Method g = getter(name);
			if (g == null)
				continue;
			try {
				Object v = g.invoke(bean);
				if (v != null)
					result.put(name, v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString());
			} catch (Exception e) {
				LOG.debug("Cannot read property {}: {}", name, e.toString());
			}
		}
		return result;
	}

	/**
	 * Calls the setter of every key of values that the table holds; a value that does not convert
	 * is skipped.
	 */
	public void setValues(Object bean, QueryParams values) {
		if (values == null)
			return;
		for (Map.Entry<String, String> e : values.entrySet()) {
			String name = findName(e.getKey());
			Method s = name == null ? null : methods.get("set" + name.toLowerCase() + "/1");
			if (s == null)
				continue;
			try {
				s.invoke(bean, convert(s.getParameterTypes()[0], e.getValue()));
			} catch (Exception ex) {
				LOG.debug("Cannot set property {}={}: {}", name, e.getValue(), ex.toString());
			}
		}
	}

	private static boolean contains(String[] list, String name) {
		if (list != null)
			for (String s : list)
				if (s.equalsIgnoreCase(name))
					return true;
		return false;
	}

	private static Object convert(Class<?> type, String text) {
		if (type == String.class)
			return text;
		String t = text == null ? "" : text.trim();
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(t);
		if (type == boolean.class || type == Boolean.class)
			return "1".equals(t) || "true".equalsIgnoreCase(t);
		if (type == long.class || type == Long.class)
			return Long.valueOf(t);
		if (type == short.class || type == Short.class)
			return Short.valueOf(t);
		if (type == byte.class || type == Byte.class)
			return Byte.valueOf(t);
		throw new IllegalArgumentException("unsupported type " + type.getName());
	}
}
