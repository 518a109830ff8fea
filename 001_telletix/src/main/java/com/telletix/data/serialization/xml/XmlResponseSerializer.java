/*
 * Base for response serializers: holds the query result reader, moves it onto its first row at
 * construction and records whether any row exists, and offers shared writing of the query plan and
 * of scalar values as XML text.
 */
package com.telletix.data.serialization.xml;

import com.telletix.data.query.DBNull;
import com.telletix.data.query.IDetailedQueryResultReader;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.serialization.SerializationException;
import com.telletix.data.util.DateTimeHelper;

import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

abstract class XmlResponseSerializer {
	private final IQueryResultReader _reader;
	private final boolean _includeQueryPlan;
	private boolean _queryHasResults;

	protected XmlResponseSerializer(IQueryResultReader reader, boolean includeQueryPlan) {
		_reader = reader;
		_includeQueryPlan = includeQueryPlan;

		// The constructor leaves the reader on its first row, which serializers that read the
		// current row before calling moveNext rely on.
		_reader.beginEnumeration();

		// determines if the query has any rows
		_queryHasResults = _reader.moveNext();
	}

	public boolean getQueryHasResults() {
		return _queryHasResults;
	}

	public IQueryResultReader getReader() {
		return _reader;
	}

	public abstract void serialize(XMLStreamWriter writer) throws SerializationException;

	protected void writeQueryPlan(XMLStreamWriter writer) {
		// Writes nothing unless the plan was requested and the reader is able to dump one.
		if (_includeQueryPlan && _reader instanceof IDetailedQueryResultReader) {
			try {
				writer.writeStartElement("queryPlan");
				writer.writeAttribute("type", "physical");
				((IDetailedQueryResultReader) _reader).dumpQueryPlan(writer);
				writer.writeEndElement();
			} catch (XMLStreamException e) {
				throw new SerializationException(e);
			}
		}
	}

	// a formatter per thread: NumberFormat is not thread-safe
	private static final ThreadLocal<NumberFormat> doubleFormat = ThreadLocal.withInitial(() -> {
		NumberFormat format = NumberFormat.getInstance(Locale.ROOT);
		format.setMinimumFractionDigits(0);
		// every digit of the value, without grouping separators
		format.setMaximumFractionDigits(340);
		format.setGroupingUsed(false);
		return format;
	});

	/**
	 * Byte arrays become Base64, dates use the round-trip formatter, numbers are written in plain
	 * decimal, and any other type uses toString with trailing whitespace removed.
	 */
	public static String serializeScalarValue(Object value) {
		if (value == null || value == DBNull.Value)
			// null and DBNull are written as an empty string
			return "";

		if (value instanceof byte[]) {
			return Base64.encodeBase64String((byte[]) value);
		} else if (value instanceof Date) {
			// A Date carries no zone, so it is placed in the system default zone before
			// formatting.
			return DateTimeHelper.ROUND_TRIP_FORMATTER_UTC.format(((Date) value).toInstant().atZone(ZoneId.systemDefault()));
		} else if (value instanceof ZonedDateTime) {
			return DateTimeHelper.ROUND_TRIP_FORMATTER_UTC.format((ZonedDateTime) value);
		} else if (value instanceof Double) {
			// Plain decimal text without exponent or grouping, e.g. 1.0E10 becomes 10000000000 and
			// 2.5 stays 2.5.
			return doubleFormat.get().format((double) value);
		} else if (value instanceof Float) {
			// Going through the float's string keeps its short decimal form: 0.1f widened directly
			// would print 0.10000000149011612, but parsing "0.1" prints 0.1.
			return doubleFormat.get().format(Double.parseDouble(value.toString()));
		} else if (value instanceof Boolean) {
			// return "True" or "False"
			return ((boolean) value) ? "True" : "False";
		} else {
			// stripEnd with a null set strips trailing whitespace only.
			return StringUtils.stripEnd(value.toString(), null);
		}
	}
}
