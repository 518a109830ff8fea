/*
 * Turns .NET type names into Java classes through the shared TypeUtils table. It also converts
 * values to a target class, parsing text and re-casting numbers, and reports each conversion
 * failure as an ArgumentException naming the .NET type.
 */
package com.telletix.data.util;

import com.telletix.data.ArgumentException;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.UUID;

/**
 * Resolves .NET type names to Java types and converts values between them.
 */
public final class TypeHelper {

	private TypeHelper() {
	}

	/**
	 * The Java type of a .NET type name such as System.Int32 or System.String[]; Object for unknown names.
	 */
	public static Class<?> getDataType(String typeName) {
		if (typeName == null)
			return Object.class;
		String name = typeName.trim();
		// Array names recurse on the element name, so System.Int32[][] gives Integer[][] and an
		// unknown element name gives an Object array.
		if (name.endsWith("[]"))
			return Array.newInstance(getDataType(name.substring(0, name.length() - 2)), 0).getClass();
		Class<?> clazz = TypeUtils.DOT_NET_TYPES.get(name);
		return clazz != null ? clazz : Object.class;
	}

	/**
	 * Converts a value to the given type; strings are parsed, numbers widened or narrowed.
	 */
	public static Object changeType(Object value, Class<?> type) {
		if (value == null || type == null)
			return value;
		// Primitive targets are boxed first, so int and Integer convert alike, and a value that
		// already fits is returned as it is.
		type = TypeUtils.box(type);
		if (type.isInstance(value))
			return value;
		try {
			if (type == String.class)
				return value instanceof ZonedDateTime ? DateTimeHelper.toIsoOffsetFormat((ZonedDateTime) value) : value.toString();
			if (value instanceof Number) {
				Number number = (Number) value;
				// Narrowing truncates or wraps as Java casts do, so 3.9 to Integer gives 3 and 300
				// to Byte gives 44.
				if (type == Integer.class) return number.intValue();
				if (type == Long.class) return number.longValue();
				if (type == Short.class) return number.shortValue();
				if (type == Byte.class) return number.byteValue();
				if (type == Double.class) return number.doubleValue();
				if (type == Float.class) return number.floatValue();
				// The BigDecimal is built from the number's text, so a Double 0.1 becomes exactly
				// 0.1 rather than its binary expansion.
				if (type == BigDecimal.class) return new BigDecimal(number.toString());
				if (type == Boolean.class) return number.intValue() != 0;
			}
			if (value instanceof Date && type == ZonedDateTime.class)
				return ((Date) value).toInstant().atZone(java.time.ZoneOffset.UTC);
			// Every other case, including a number with a non-numeric target, is parsed from its
			// trimmed text, so " 42 " to Integer gives 42.
			String text = value.toString().trim();
			if (type == Integer.class) return Integer.valueOf(text);
			if (type == Long.class) return Long.valueOf(text);
			if (type == Short.class) return Short.valueOf(text);
			if (type == Byte.class) return Byte.valueOf(text);
			if (type == Double.class) return Double.valueOf(text);
			if (type == Float.class) return Float.valueOf(text);
			if (type == BigDecimal.class) return new BigDecimal(text);
			if (type == Boolean.class) return parseBoolean(text);
			if (type == UUID.class) return UUID.fromString(text);
			if (type == ZonedDateTime.class) return DateTimeHelper.parse(text);
			if (type == Character.class && text.length() == 1) return text.charAt(0);
		} catch (RuntimeException e) {
			throw new ArgumentException(String.format("Cannot convert '%s' to %s.", value, TypeUtils.getDotNetType(type)), e);
		}
		if (type == Object.class)
			return value;
		throw new ArgumentException(String.format("Cannot convert '%s' to %s.", value, TypeUtils.getDotNetType(type)));
	}

	private static Boolean parseBoolean(String text) {
		if ("true".equalsIgnoreCase(text) || "1".equals(text))
			return Boolean.TRUE;
		if ("false".equalsIgnoreCase(text) || "0".equals(text))
			return Boolean.FALSE;
		throw new IllegalArgumentException(text);
	}
}
