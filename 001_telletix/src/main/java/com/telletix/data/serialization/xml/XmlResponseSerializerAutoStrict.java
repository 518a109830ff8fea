/*
 * Writes a query response as a queryResult element holding an optional query plan, a template
 * describing the result's shape, and the data. The template and the data both follow the fields'
 * XML paths: MakeSchema builds one tree of entity, entity-set and property nodes,
 * serializeSchemaElementToXml writes that tree recursively, and HierarchicalXmlSerializer then
 * emits the row values in the same nesting. emitFlatSchema is a separate helper that lists columns
 * without regard to paths.
 */
package com.telletix.data.serialization.xml;

import com.telletix.data.ArgumentException;
import com.telletix.data.ArgumentNullException;
import com.telletix.data.XmlPathEntity;
import com.telletix.data.XmlPathProperty;
import com.telletix.data.XmlPathSegment;
import com.telletix.data.query.FieldMetadata;
import com.telletix.data.query.IDetailedQueryResultReader;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.serialization.EntitySchemaElement;
import com.telletix.data.serialization.EntitySetSchemaElement;
import com.telletix.data.serialization.PropertySchemaElement;
import com.telletix.data.serialization.SchemaElement;
import com.telletix.data.serialization.SerializationException;
import com.telletix.data.util.IterableUtils;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;

// Writes a schema template built from the fields' XML paths, followed by the
// hierarchical result data.
class XmlResponseSerializerAutoStrict extends XmlResponseSerializer {
	public XmlResponseSerializerAutoStrict(IQueryResultReader reader, boolean includeQueryPlan) {
		super(reader, includeQueryPlan);
	}

	@Override
	public void serialize(XMLStreamWriter writer) {
		if (writer == null)
			throw new ArgumentNullException("writer");

		// Requires a reader that exposes field metadata; any other reader fails here with a
		// ClassCastException.
		IDetailedQueryResultReader detailedReader = (IDetailedQueryResultReader) getReader();
		try {
			// Order inside queryResult is fixed: query plan, then template, then the data element
			// written by HierarchicalXmlSerializer.
			writer.writeStartElement("queryResult");

			// query plan is written at the beginning
			this.writeQueryPlan(writer);

			// schema template
			writer.writeStartElement("template");

			// Auto-Generate XML Schema with intermediate entity sets
			emitHierarchicalSchema(writer, detailedReader.getFieldMetadata());
			writer.writeEndElement();

			// data (no entities when the query returns no rows)
			HierarchicalXmlSerializer.serializeData(writer, detailedReader, getQueryHasResults());
			// Closes queryResult after the data element has been copied into the stream.
			writer.writeEndElement();
		} catch (XMLStreamException ex) {
			throw new SerializationException(ex);
		}
	}

	/**
	 * Lists every column with its name, type and ordinal inside one resultset element, regardless
	 * of XML paths; null or empty input is rejected before anything is written.
	 */
	static void emitFlatSchema(XMLStreamWriter writer, FieldMetadata[] columnsMetadata) throws XMLStreamException {
		if (writer == null)
			throw new ArgumentNullException("writer");
		if (columnsMetadata == null)
			throw new ArgumentNullException("columnsMetadata");
		if (columnsMetadata.length == 0)
			throw new ArgumentException("no columns to output");

		writer.writeStartElement("resultset");
		for (FieldMetadata columnMetadata : columnsMetadata) {
			writer.writeStartElement("column");
			writer.writeAttribute("name", columnMetadata.getName());
			writer.writeAttribute("type", columnMetadata.getFieldType().toString());
			writer.writeAttribute("ordinal", Integer.toString(columnMetadata.getOrdinal()));
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	static void emitHierarchicalSchema(XMLStreamWriter writer, Iterable<FieldMetadata> columnsMetadata)
			throws XMLStreamException {
		if (writer == null)
			throw new ArgumentNullException("writer");
		if (columnsMetadata == null)
			throw new ArgumentNullException("columnsMetadata");
		// An empty metadata sequence is rejected before the schema is built.
		if (!IterableUtils.any(columnsMetadata))
			throw new ArgumentException("no columns to output");

		SchemaElement rootElement = MakeSchema(columnsMetadata);
		serializeSchemaElementToXml(writer, rootElement);
	}

	/**
	 * Recursively writes entities as entity, entity sets as entitySet and properties as property
	 * elements, with children in the order the children map yields them.
	 */
	private static void serializeSchemaElementToXml(XMLStreamWriter writer, SchemaElement schemaElement)
			throws XMLStreamException {
		switch (schemaElement.getElementType()) {
			case Entity:
				writer.writeStartElement("entity");
				writer.writeAttribute("name", schemaElement.getName());
				writer.writeAttribute("type", ((EntitySchemaElement) schemaElement).getEntityType());
				// The dynamic flag goes through serializeScalarValue, so it appears as True or
				// False.
				writer.writeAttribute("dynamic", serializeScalarValue(
						((EntitySchemaElement) schemaElement).isDynamic()));

				for (SchemaElement child : schemaElement.getChildren().values()) {
					serializeSchemaElementToXml(writer, child);
				}
				writer.writeEndElement();
				break;

			case EntitySet:
				writer.writeStartElement("entitySet");
				writer.writeAttribute("name", schemaElement.getName());

				for (SchemaElement child : schemaElement.getChildren().values()) {
					serializeSchemaElementToXml(writer, child);
				}

				writer.writeEndElement();
				break;

			case Property:
				writer.writeStartElement("property");
				writer.writeAttribute("name", schemaElement.getName());
				writer.writeAttribute("type", ((PropertySchemaElement) schemaElement).getPropertyType().toString());

				// A null or empty default value writes no defaultValue attribute.
				if (!StringUtils.isEmpty(((PropertySchemaElement) schemaElement).getDefaultValue())) {
					writer.writeAttribute("defaultValue",
							((PropertySchemaElement) schemaElement).getDefaultValue());
				}

				writer.writeEndElement();
				break;
			default:
				break;
		}
	}

	/**
	 * Unlike the data serializer's schema, entities here keep the type and dynamic flag from their
	 * path segment, and properties keep a default value but no ordinal. Example: one column with
	 * path entity Order, property Id, and another with entity Order, navigation property Lines,
	 * entity Line, property Sku give entity Order holding property Id and entity set Lines, which
	 * holds entity Line with property Sku.
	 */
	private static SchemaElement MakeSchema(Iterable<FieldMetadata> columnsMetadata) {
		EntitySetSchemaElement root = new EntitySetSchemaElement();
		SchemaElement current = null;

		for (FieldMetadata columnMetadata : columnsMetadata) {
			current = root;
			if (columnMetadata.getXmlPath() == null) {
				continue; // column without path
			}

			for (XmlPathSegment segment : columnMetadata.getXmlPath()
					.getSegments()) {
				Map<String, SchemaElement> children = current.getChildren();

				SchemaElement entity;
				SchemaElement entitySet;

				switch (segment.getElementType()) {
					case Entity:
						if ((entity = children.get(segment.getName())) == null) {
							// Entity segments must be XmlPathEntity instances to supply type and
							// dynamic flag; any other segment class fails this cast.
							XmlPathEntity xmlPathEntity = (XmlPathEntity) segment;
							entity = new EntitySchemaElement(segment.getName(), xmlPathEntity.getEntityType(),
									xmlPathEntity.isDynamic());
							children.put(segment.getName(), entity);
						}
						current = entity;
						break;

					case NavigationProperty:
						if ((entitySet = children.get(segment.getName())) == null) {
							entitySet = new EntitySetSchemaElement(segment.getName());
							children.put(segment.getName(), entitySet);
						}
						current = entitySet;
						break;

					case Property:
						// Two columns may not end at the same property name under one node.
						if (children.containsKey(segment.getName())) {
							throw new UnsupportedOperationException(
									String.format("Invalid path: Property name already exists - [%s]",
											columnMetadata.getXmlPath()));
						}

						PropertySchemaElement property = new PropertySchemaElement(segment.getName(),
								columnMetadata.getFieldType(),
								((XmlPathProperty) segment).getDefaultValue());

						children.put(segment.getName(), property);
						current = property;
						break;

					default:
						break;
				}
			}
		}

		// Exactly one top-level node is required: none means no column had a path, and several are
		// listed by name in the message.
		Map<String, SchemaElement> children = root.getChildren();
		if (children.isEmpty()) {
			throw new UnsupportedOperationException("No column of the result has an XML path");
		} else if (children.size() > 1) {
			throw new UnsupportedOperationException(String.format(
					"More than one root element in the generated schema - [%s]",
					StringUtils.join(children.keySet().iterator(), ',')));
		} else {
			return children.values().iterator().next();
		}
	}
}
