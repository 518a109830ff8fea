/*
 * Null-tolerant string checks and joining, with separators placed only between items.
 */
package com.telletix.data.util;

import java.util.Iterator;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(String value) {
		return isNullOrEmpty(value);
	}

	public static String join(String separator, Iterator<?> items) {
		StringBuilder sb = new StringBuilder();
		while (items.hasNext()) {
			sb.append(items.next());
			// Checking hasNext after each item puts the separator only between items; an empty
			// iterator yields an empty string.
			if (items.hasNext())
				sb.append(separator);
		}
		return sb.toString();
	}

	public static String join(Object[] items, String separator) {
		// A null array gives null, not an empty string.
		if (items == null)
			return null;
		return join(separator, java.util.Arrays.asList(items).iterator());
	}
}
