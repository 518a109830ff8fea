/*
 * Holds the table of .NET type names and Java classes that TypeHelper reads for name-to-class
 * lookups. The same table is scanned in reverse to derive names from classes, and primitives are
 * boxed before that match.
 */
package com.telletix.data.util;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps Java types to .NET type names and back.
 */
public final class TypeUtils {

	/**
	 * The reverse lookup in getDotNetType scans the entries in this insertion order.
	 */
	static final Map<String, Class<?>> DOT_NET_TYPES = new LinkedHashMap<String, Class<?>>();

	static {
		DOT_NET_TYPES.put("System.String", String.class);
		DOT_NET_TYPES.put("System.Int32", Integer.class);
		DOT_NET_TYPES.put("System.Int64", Long.class);
		DOT_NET_TYPES.put("System.Int16", Short.class);
		DOT_NET_TYPES.put("System.Byte", Byte.class);
		DOT_NET_TYPES.put("System.Boolean", Boolean.class);
		DOT_NET_TYPES.put("System.DateTime", ZonedDateTime.class);
		DOT_NET_TYPES.put("System.Guid", UUID.class);
		DOT_NET_TYPES.put("System.Double", Double.class);
		DOT_NET_TYPES.put("System.Single", Float.class);
		DOT_NET_TYPES.put("System.Decimal", BigDecimal.class);
		DOT_NET_TYPES.put("System.Char", Character.class);
		DOT_NET_TYPES.put("System.Object", Object.class);
	}

	private TypeUtils() {
	}

	/**
	 * The .NET type name of a Java type, e.g. System.Int32 for int and Integer, System.String[] for String[].
	 */
	public static String getDotNetType(Class<?> clazz) {
		// Arrays recurse on the component type, so int[][] gives System.Int32[][].
		if (clazz.isArray())
			return getDotNetType(clazz.getComponentType()) + "[]";
		Class<?> boxed = box(clazz);
		// Any Date subclass maps to System.DateTime, and any Map maps to a string-to-object
		// dictionary name, before the table is consulted.
		if (Date.class.isAssignableFrom(boxed))
			return "System.DateTime";
		if (Map.class.isAssignableFrom(boxed))
			return "System.Collections.Generic.Dictionary`2[System.String,System.Object]";
		for (Map.Entry<String, Class<?>> entry : DOT_NET_TYPES.entrySet()) {
			if (entry.getValue().equals(boxed))
				return entry.getKey();
		}
		// Classes outside the table fall back to their Java name, such as java.lang.StringBuilder.
		return clazz.getName();
	}

	/**
	 * True for Java primitives and their wrappers: types whose values cannot be left empty.
	 */
	public static boolean isPrimitiveType(Class<?> clazz) {
		// String, BigDecimal, UUID and ZonedDateTime are not counted, so only primitives and the
		// eight wrappers qualify.
		return clazz.isPrimitive() || clazz == Integer.class || clazz == Long.class || clazz == Short.class || clazz == Byte.class
			|| clazz == Boolean.class || clazz == Double.class || clazz == Float.class || clazz == Character.class;
	}

	static Class<?> box(Class<?> clazz) {
		// Reference types pass through unchanged; void is primitive but has no case here and is
		// returned as it is.
		if (!clazz.isPrimitive())
			return clazz;
		if (clazz == int.class) return Integer.class;
		if (clazz == long.class) return Long.class;
		if (clazz == short.class) return Short.class;
		if (clazz == byte.class) return Byte.class;
		if (clazz == boolean.class) return Boolean.class;
		if (clazz == double.class) return Double.class;
		if (clazz == float.class) return Float.class;
		if (clazz == char.class) return Character.class;
		return clazz;
	}
}
