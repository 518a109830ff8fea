package com.telletix.data.util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;

/**
 * Formats and parses date-times the way the information service exchanges them.
 */
public final class DateTimeHelper {

	/** .NET round-trip ("o") format, written in UTC. */
	public static final DateTimeFormatter ROUND_TRIP_FORMATTER_UTC =
		DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC);

	private static final DateTimeFormatter ROUND_TRIP_FORMATTER =
		DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX");

	// date and time separated by 'T' or a space, optional fraction, optional offset
	private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
		.append(DateTimeFormatter.ISO_LOCAL_DATE)
		.optionalStart().appendLiteral('T').optionalEnd()
		.optionalStart().appendLiteral(' ').optionalEnd()
		.append(DateTimeFormatter.ISO_LOCAL_TIME)
		.optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
		.optionalStart().appendOffset("+HHmm", "Z").optionalEnd()
		.optionalStart().appendOffset("+HH", "Z").optionalEnd()
		.toFormatter();

	private DateTimeHelper() {
	}

	/**
	 * Parses an ISO-8601 date-time; a value without offset is taken as UTC.
	 */
	public static ZonedDateTime parse(String text) {
		if (text == null || text.trim().isEmpty())
			return null;
		try {
			java.time.temporal.TemporalAccessor parsed = PARSER.parse(text.trim());
			LocalDateTime local = LocalDateTime.from(parsed);
			ZoneOffset offset = parsed.isSupported(ChronoField.OFFSET_SECONDS)
				? ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)) : ZoneOffset.UTC;
			return ZonedDateTime.of(local, offset);
		} catch (DateTimeParseException e) {
			return ZonedDateTime.parse(text.trim());
		}
	}

	public static String toIsoOffsetFormat(ZonedDateTime value) {
		return value == null ? null : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value);
	}

	public static String toRoundTripFormat(ZonedDateTime value) {
		return value == null ? null : ROUND_TRIP_FORMATTER.format(value);
	}
}
