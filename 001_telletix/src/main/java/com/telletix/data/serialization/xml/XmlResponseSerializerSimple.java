/*
 * Streams query results as XML: a queryResult root that declares the xsi namespace, the optional
 * query plan, a template listing each column's name, type and ordinal, then a data element with
 * one row element per result row. Column positions tie the pieces together. getColumns filters the
 * field metadata, and emitEntityTemplate and the row loop both index that array and the reader's
 * fields by the same position. Each value goes into a positional element c0, c1 and so on. Null
 * and DBNull values carry xsi:nil="true", and any XMLStreamException is rethrown wrapped in
 * SerializationException.
 */
package com.telletix.data.serialization.xml;

import com.telletix.data.entity.EntityQueryException;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.FieldMetadata;
import com.telletix.data.query.IDetailedQueryResultReader;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.serialization.SerializationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

class XmlResponseSerializerSimple extends XmlResponseSerializer {
	@SuppressWarnings("unused")
	final String DBNullNamespace = "http://www.w3.org/2001/XMLSchema-instance";
	@SuppressWarnings("unused")
	final String DBNullPrefix = "xsi";
	final String DBNullAttribute = "nil";
	final String DBNullValue = "true";

	@SuppressWarnings("unused")
	public XmlResponseSerializerSimple(IQueryResultReader reader,
			boolean includeQueryPlan) {
		super(reader, includeQueryPlan);

	}

	@Override
	public void serialize(XMLStreamWriter writer) {
		try {
			writer.writeStartElement(XmlSerializerNames.QueryResult);

			writer.writeNamespace(DBNullPrefix, DBNullNamespace);

			writeQueryPlan(writer);

			writer.writeStartElement(XmlSerializerNames.Template);

			FieldMetadata[] sortedColumns = getColumns();

			emitEntityTemplate(writer, sortedColumns);

			// Row children are named by position, not by column name: three columns give c0, c1
			// and c2, matching the ordinal attributes written in the template.
			String[] columnElementNames = new String[sortedColumns.length];
			for (int i = 0; i < columnElementNames.length; ++i)
				columnElementNames[i] = "c" + i;

			writer.writeEndElement(); // template

			// The data element is opened lazily on the first row, so a result with no rows
			// produces no data element at all; the closing tag after the loop is guarded by the
			// same flag.
			boolean hasData = false;
			// The first row state comes from getQueryHasResults, and each later row is reached
			// with moveNext until it returns false.
			for (boolean hasRows = getQueryHasResults(); hasRows; hasRows = getReader().moveNext()) {
				if (!hasData) {
					writer.writeStartElement(XmlSerializerNames.Data);

					Map<String, Object> items = QueryExecutionContext.getCurrent().getItems();
					// The totalRows attribute is written only when the current query execution
					// context carries a TotalRows item.
					if (items.containsKey("TotalRows")) {
						Object totalRows = items.get("TotalRows");
						writer.writeAttribute("totalRows", totalRows.toString());
					}

					hasData = true;
				}

				writer.writeStartElement("row");

				// columnElementNames and sortedColumns are indexed by reader field index, so the
				// reader must report no more fields than getColumns kept.
				for (int index = 0; index < getReader().getFieldCount(); index++) {
					Object value = getReader().get(index);
					writer.writeStartElement(columnElementNames[index]);

					if (value == null || value instanceof DBNull) {
						writer.writeAttribute(DBNullNamespace, DBNullAttribute, DBNullValue);
					}

					// Array-typed columns work like this: an Object[] or an Iterable gives one
					// item child per element, and anything else is written as plain text. For
					// example, a value of {"a","b"} gives two item children holding a and b.
					if (sortedColumns[index].getFieldType().isArray()) {
						if (!(value instanceof Object[])) {
							// If value is iterable, write one tag per value
							if (!(value instanceof Iterable)) {
								// otherwise no children
								writer.writeCharacters(serializeScalarValue(value));
							} else {
								Iterable<?> iterable = (Iterable<?>)value;
								for (Object v : iterable) {
									writer.writeStartElement(XmlSerializerNames.Item);
									writer.writeCharacters(serializeScalarValue(v));
									writer.writeEndElement();
								}
							}
						} else {
							Object[] array = (Object[])value;
							int length = array.length;
							if (length > 0) {
								for (int i = 0; i < length; i++) {
									writer.writeStartElement(XmlSerializerNames.Item);
									writer.writeCharacters(serializeScalarValue(array[i]));
									writer.writeEndElement();
								}
							} else {
								// an empty array is written as a single empty item
								writer.writeStartElement(XmlSerializerNames.Item);
								writer.writeEndElement();
							}
						}
					} else {
						// for simple (non-collection) fields, just write the value
						writer.writeCharacters(serializeScalarValue(value));
					}

					writer.writeEndElement(); // column
				}

				writer.writeEndElement(); // row
			}

			if (hasData)
				writer.writeEndElement(); // data

			writer.writeEndElement(); // queryResult
		} catch (XMLStreamException ex) {
			throw new SerializationException(ex);
		}
	}

	private void emitEntityTemplate(XMLStreamWriter writer,
			FieldMetadata[] columns) throws XMLStreamException {

		writer.writeStartElement(XmlSerializerNames.Resultset);
		int fieldCount = getReader().getFieldCount();
		for (int index = 0; index < fieldCount; ++index) {
			Class<?> fieldType = getReader().getFieldType(index);
			// This throws after the resultset element has been started, so that element is still
			// open in the writer when the exception propagates.
			if (fieldType == null) {
				String msg = String.format("Cannot find type of column %s", columns[index].getName());
				throw new EntityQueryException(msg);
			}

			writer.writeStartElement(XmlSerializerNames.Column);
			writer.writeAttribute(XmlSerializerNames.Name, getReader().getName(index));
			writer.writeAttribute(XmlSerializerNames.Type, columns[index].getFieldType().toString());
			writer.writeAttribute(XmlSerializerNames.Ordinal, Integer.toString(index));
			writer.writeEndElement(); // column
		}
		writer.writeEndElement(); // resultset
	}

	/**
	 * Relies on the reader being an IDetailedQueryResultReader; metadata entries with ordinal -1
	 * are dropped and the rest keep their order.
	 */
	private FieldMetadata[] getColumns() {
		List<FieldMetadata> result = new ArrayList<FieldMetadata>();
		for (FieldMetadata data :
				((IDetailedQueryResultReader)getReader()).getFieldMetadata()) {
			if (data.getOrdinal() != -1)
				result.add(data);
		}
		return result.toArray(new FieldMetadata[result.size()]);
	}

}
