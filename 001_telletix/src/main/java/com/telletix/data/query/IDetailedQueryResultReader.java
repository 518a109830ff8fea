package com.telletix.data.query;

import com.telletix.data.swql.ReturnFormat;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A reader that also describes its fields and its plan.
 */
public interface IDetailedQueryResultReader extends IQueryResultReader {
	Iterable<FieldMetadata> getFieldMetadata();

	ReturnFormat getReturnFormat();

	void dumpQueryPlan(XMLStreamWriter writer) throws XMLStreamException;
}
