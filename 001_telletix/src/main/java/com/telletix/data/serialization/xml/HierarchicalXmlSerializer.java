/*
 * Turns the rows of a query result into a nested XML tree whose shape comes from each column's XML
 * path, then writes that tree to a stream writer. The public serializeData checks its arguments
 * and wraps parser and stream failures. The private serializeData builds a schema tree once from
 * the field metadata, then fills a DOM document under a namespaced data root row by row, and only
 * then copies it to the writer. emitEntityData recurses through the schema for each row and shares
 * one map from entity identity to element, so rows that repeat a parent's values add to the same
 * element instead of duplicating it. The reader must already sit on the first row when rows exist.
 */
package com.telletix.data.serialization.xml;

import com.telletix.data.XmlPathSegment;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.FieldMetadata;
import com.telletix.data.query.IDetailedQueryResultReader;
import com.telletix.data.serialization.EntitySchemaElement;
import com.telletix.data.serialization.EntitySetSchemaElement;
import com.telletix.data.serialization.NestedSchemaElementType;
import com.telletix.data.serialization.PropertySchemaElement;
import com.telletix.data.serialization.SchemaElement;
import com.telletix.data.serialization.SerializationException;
import com.telletix.data.util.ArgumentCheck;
import com.telletix.data.util.Callback;
import com.telletix.data.util.IterableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class HierarchicalXmlSerializer {
	private static final Logger log = LoggerFactory.getLogger(HierarchicalXmlSerializer.class);

	private XMLStreamWriter writer;
	/**
	 * Every element this class creates, including the data root, is placed in this namespace.
	 */
	private static final String IS20Namespace = "http://schemas.telletix.com/2007/08/informationservice";
	private IDetailedQueryResultReader reader;

	private HierarchicalXmlSerializer(XMLStreamWriter writer, IDetailedQueryResultReader reader) {
		this.writer = writer;
		this.reader = reader;
	}

	/**
	 * Needs the reader positioned on the first row when queryHasRows is true, because each loop
	 * pass reads the current row before calling moveNext; with false no row is read and only an
	 * empty data root is written.
	 */
	private void serializeData(boolean queryHasRows) throws ParserConfigurationException, XMLStreamException {
		SchemaElement rootEntityElement = makeSchema(reader.getFieldMetadata());

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();
		final Element root = document.createElementNS(IS20Namespace, "data");
		// declare the namespace explicitly on the root element
		root.setAttribute("xmlns", IS20Namespace);
		document.appendChild(root);
		// Shared by every row and every nesting level: maps an entity's identity list to the
		// element already created for it.
		Map<Object, Element> hashTable = new HashMap<Object, Element>();

		root.appendChild(document.createTextNode(" "));

		// Top-level entities always hang directly under the data root; nested levels get a
		// GetParentCallback instead.
		Callback<Node> getParent = new Callback<Node>() {
			@Override
			public Node invoke() {
				return root;
			}
		};

		// emit entity data for every row
		boolean hasMoreRows = queryHasRows;
		while (hasMoreRows) {
			emitEntityData("", rootEntityElement.getName(), rootEntityElement, hashTable, getParent, null);
			hasMoreRows = reader.moveNext();
		}

		// The whole tree is built in memory first and copied to the stream only after the last row
		// has been read.
		XmlStreamUtil.writeElementToXmlStreamWriter(root, this.writer);
		if (log.isDebugEnabled()) {
			log.debug(XmlStreamUtil.formatDocument(document));
		}
	}

	/**
	 * Wraps the two checked parser and stream failures in SerializationException, so callers
	 * handle a single exception type.
	 */
	public static void serializeData(XMLStreamWriter writer, IDetailedQueryResultReader reader,
			boolean queryHasRows) {
		ArgumentCheck.notNull(writer, "writer");
		ArgumentCheck.notNull(reader, "reader");
		try {
			HierarchicalXmlSerializer serializer = new HierarchicalXmlSerializer(writer, reader);
			serializer.serializeData(queryHasRows);
		} catch (ParserConfigurationException pcEx) {
			throw new SerializationException(pcEx);
		} catch (XMLStreamException streamEx) {
			throw new SerializationException(streamEx);
		}
	}

	/**
	 * Emits one entity for the current row and then recurses into its entity sets. parentHash ties
	 * the identity to the enclosing entity, so the same values under two different parents give
	 * two elements. The element is created lazily on the first property whose value is not DBNull,
	 * so an entity whose properties are all DBNull gets no element and no map entry.
	 */
	private void emitEntityData(String containerName, String entityName, SchemaElement entityElement,
			Map<Object, Element> hashTable, Callback<Node> getParent, Object parentHash) {
		// Read from the current row, so it must be computed before the reader moves on.
		Object hashCode = this.computeEntityHash(containerName, entityName, entityElement, parentHash);

		Element element = null;
		// an entity with the same hash has already been emitted - reuse its element
		if (!hashTable.containsKey(hashCode)) {
			List<PropertySchemaElement> properties = new ArrayList<PropertySchemaElement>();

			// Properties with ordinal -1 have no column to read and are left out.
			for (SchemaElement schemaElement : entityElement.getChildren().values()) {
				if (schemaElement.getElementType() == NestedSchemaElementType.Property
						&& (((PropertySchemaElement) schemaElement).getOrdinal() != -1)) {
					properties.add(((PropertySchemaElement) schemaElement));
				}
			}

			for (PropertySchemaElement prop : properties) {
				Object dbValue = this.reader.get(prop.getOrdinal());
				if (dbValue == DBNull.Value) {
					continue;
				}

				Node parent = getParent.invoke();
				if (element == null) {
					element = parent.getOwnerDocument().createElementNS(IS20Namespace, entityName);
					// The map entry is added as soon as the element exists, so later rows with the
					// same identity find it.
					hashTable.put(hashCode, element);

					Node containerNode;
					// A non-empty container name means the entity lives in a wrapper element named
					// after its entity set; the first wrapper of that name under the parent is
					// reused, so sibling entities share it.
					if (containerName.length() > 0) {
						containerNode = this.getChildNode(parent, containerName);

						if (containerNode == null) {
							containerNode = parent.getOwnerDocument().createElementNS(IS20Namespace, containerName);
							parent.appendChild(containerNode);
						}
					} else {
						containerNode = parent;
					}

					containerNode.appendChild(element);
				}

				// Property names pass through encodeName before they are used as element names.
				Element columnElement = parent.getOwnerDocument().createElementNS(IS20Namespace,
						XmlStreamUtil.encodeName(prop.getName()));
				element.appendChild(columnElement);

				// Array values become one item child per entry, e.g. {1, 2} gives two item
				// elements with texts 1 and 2; an empty array still writes a single empty item,
				// whereas a DBNull value writes no column element at all.
				if (prop.getPropertyType().isArray() && dbValue instanceof Object[]) {
					if (dbValue == DBNull.Value) {
						// null array
						continue;
					}

					Object[] arr = (Object[]) dbValue;

					if (arr.length > 0) {
						Iterable<Object> values = Arrays.asList(arr);
						for (Object value : values) {
							Element itemElement = parent.getOwnerDocument().createElementNS(IS20Namespace, "item");
							String xmlValue = XmlResponseSerializer.serializeScalarValue(value);
							itemElement.appendChild(parent.getOwnerDocument().createTextNode(xmlValue));
							columnElement.appendChild(itemElement);
						}
					} else {
						// empty array returned from the database
						Element itemElement = parent.getOwnerDocument().createElementNS(IS20Namespace, "item");
						columnElement.appendChild(itemElement);
					}
				} else {
					// scalar (non-array) property
					String value = XmlResponseSerializer.serializeScalarValue(dbValue);
					columnElement.appendChild(parent.getOwnerDocument().createTextNode(value));
				}
			}
		} else {
			// A repeated entity writes no properties again; only its nested sets are visited, so
			// new children from this row attach to the existing element.
			element = hashTable.get(hashCode);
		}

		for (SchemaElement schemaElement : entityElement.getChildren().values()) {
			if (schemaElement.getElementType() != NestedSchemaElementType.EntitySet) {
				continue;
			}

			EntitySetSchemaElement entitySet = (EntitySetSchemaElement) schemaElement;
			// element is null here if every property was DBNull; the callback then finds or
			// creates a child named after the entity under the current parent.
			Callback<Node> getNestedParent = new GetParentCallback(getParent.invoke(), element, entityName);
			// Only the first child of an entity set is used as its entity schema.
			EntitySchemaElement entity = (EntitySchemaElement) IterableUtils.first(entitySet.getChildren().values());

			emitEntityData(entitySet.getName(), entity.getName(), entity, hashTable, getNestedParent, hashCode);
		}
	}

	/**
	 * Supplies the parent node for a nested level; when the enclosing entity has no element, a
	 * bare element named after that entity is looked up or created only when invoke is actually
	 * called.
	 */
	class GetParentCallback implements Callback<Node> {
		private final Node parent;
		private final Element element;
		private final String entityName;

		GetParentCallback(Node parent, Element currentElement, String entityName) {
			this.parent = parent;
			this.element = currentElement;
			this.entityName = entityName;
		}

		@Override
		public Node invoke() {
			Element result = this.element;
			if (this.element == null) {
				Element e = (Element) getChildNode(this.parent, this.entityName);

				if (e == null) {
					result = this.parent.getOwnerDocument().createElementNS(IS20Namespace, this.entityName);
					this.parent.appendChild(result);
				} else {
					result = e;
				}
			}
			return result;
		}
	}

	/**
	 * Returns the first element child whose node name equals the given name, or null; text and
	 * other non-element nodes are skipped.
	 */
	private Node getChildNode(Node parent, String containerName) {
		for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
			Node child = parent.getChildNodes().item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && containerName.equals(child.getNodeName())) {
				return child;
			}
		}

		return null;
	}

	// the entity's identity: its parent's, its container and name, and its property values
	private Object computeEntityHash(String containerName, String entityName, SchemaElement entityElement,
			Object parentHash) {
		// ArrayList equality and hashCode compare entry by entry, so two lists built from the same
		// parent hash, names and values act as the same map key; e.g. two rows whose Order entity
		// has id 7 both give [null, "", "Order", 7] and share one Order element.
		List<Object> entityHash = new ArrayList<Object>();
		entityHash.add(parentHash);
		entityHash.add(containerName);
		entityHash.add(entityName);

		for (SchemaElement schemaElement : entityElement.getChildren().values()) {
			if (schemaElement.getElementType() != NestedSchemaElementType.Property) {
				continue;
			}

			PropertySchemaElement propertyElement = (PropertySchemaElement) schemaElement;
			if (propertyElement.getOrdinal() == -1) {
				continue;
			}

			entityHash.add(this.reader.get(propertyElement.getOrdinal()));
		}
		return entityHash;
	}

	/**
	 * Walks each column's path from a shared root, reusing entity and entity-set nodes by name, so
	 * columns with a common prefix share branches; the property node at the end of a path carries
	 * the column ordinal that emitEntityData reads.
	 */
	private SchemaElement makeSchema(Iterable<FieldMetadata> columnsMetadata) {
		EntitySetSchemaElement root = new EntitySetSchemaElement("Dummy");
		SchemaElement current = null;

		for (FieldMetadata columnMetadata : columnsMetadata) {
			current = root;
			if (columnMetadata.getXmlPath() == null) {
				continue; // column without path
			}

			for (XmlPathSegment segment : columnMetadata.getXmlPath().getSegments()) {

				SchemaElement entity;
				SchemaElement entitySet;

				switch (segment.getElementType()) {
					case Entity:
						if ((entity = current.getChildren().get(segment.getName())) == null) {
							entity = new EntitySchemaElement(segment.getName());
							current.getChildren().put(segment.getName(), entity);
						}
						current = entity;
						break;

					case NavigationProperty:
						if ((entitySet = current.getChildren().get(segment.getName())) == null) {
							entitySet = new EntitySetSchemaElement(segment.getName());
							current.getChildren().put(segment.getName(), entitySet);
						}
						current = entitySet;
						break;

					case Property:
						// Two columns may not end at the same property name under one node.
						if (current.getChildren().containsKey(segment.getName())) {
							throw new UnsupportedOperationException(
									String.format("Invalid path: Property name already exists - [%s]",
											columnMetadata.getXmlPath()));
						}

						PropertySchemaElement property = new PropertySchemaElement(segment.getName(),
								columnMetadata.getFieldType(), null, columnMetadata.getOrdinal());

						current.getChildren().put(segment.getName(), property);
						current = property;
						break;

					default:
						break;
				}
			}
		}

		// The data must have a single top-level entity; several distinct first segments are
		// rejected and listed in the message.
		if (root.getChildren().size() > 1) {
			throw new UnsupportedOperationException(String.format(
					"More than one root element in the generated schema - [%s]",
					StringUtils.join(root.getChildren().keySet().iterator(), ',')));
		} else {
			return IterableUtils.first(root.getChildren().values());
		}
	}
}
