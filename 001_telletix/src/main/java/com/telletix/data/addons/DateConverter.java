/*
 * XStream single-value converter that writes a Date as the ISO-8601 text of its Instant and parses
 * such text back.
 */
package com.telletix.data.addons;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.time.Instant;
import java.util.Date;

/**
 * Writes {@link Date}s as ISO-8601 instants (UTC, milliseconds) and reads them back.
 */
public class DateConverter extends AbstractSingleValueConverter {

	/**
	 * The converter has no state, so this one instance is shared by PropertyBagConverter and any
	 * other caller.
	 */
	private static final DateConverter instance = new DateConverter();

	public static DateConverter getInstance() {
		return instance;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		return type == Date.class;
	}

	@Override
	public String toString(Object obj) {
		return ((Date) obj).toInstant().toString();
	}

	@Override
	public Object fromString(String str) {
		// Surrounding whitespace is trimmed before parsing, so indented element text still parses.
		return Date.from(Instant.parse(str.trim()));
	}
}
