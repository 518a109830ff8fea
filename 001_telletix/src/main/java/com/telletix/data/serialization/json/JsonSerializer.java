/*
 * Writes the rows of a detailed query result reader as one compact JSON document,
 * {"totalRows":n,"results":[...]}, with totalRows present only when the current query context
 * holds it. The public static serializeData is the entry point, and it picks either a flat layout,
 * one object per row, or a nested layout built from each column's XML path. For the nested layout,
 * makeSchema turns the paths into a tree of entity, set and property nodes. emitEntityData then
 * walks that tree for every row, merging rows that share an identity through a hash table keyed by
 * computeEntityHash.
 */
package com.telletix.data.serialization.json;

import com.telletix.data.XmlPathSegment;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.FieldMetadata;
import com.telletix.data.query.IDetailedQueryResultReader;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.serialization.EntitySchemaElement;
import com.telletix.data.serialization.EntitySetSchemaElement;
import com.telletix.data.serialization.NestedSchemaElementType;
import com.telletix.data.serialization.PropertySchemaElement;
import com.telletix.data.serialization.SchemaElement;
import com.telletix.data.serialization.SerializationException;
import com.telletix.data.swql.IReturnClause;
import com.telletix.data.swql.ReturnFormat;
import com.telletix.data.util.ArgumentCheck;
import com.telletix.data.util.IterableUtils;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSerializer {
	
	private static final Logger log = LoggerFactory.getLogger(JsonSerializer.class);
	
	private final IDetailedQueryResultReader reader;
	private final Writer writer;

	private JsonSerializer(Writer writer, IDetailedQueryResultReader reader) {
		this.writer = writer;
		this.reader = reader;
	}

	/**
	 * No return clause, or Auto, gives the nested layout; any other format gives the flat one.
	 * Every exception, including ones from the reader, is logged and rethrown as the unchecked
	 * SerializationException.
	 */
	private void serializeData() throws ParserConfigurationException, XMLStreamException {		
		try {
			JsonObject root = new JsonObject();

			final IReturnClause returnClause = IterableUtils.first(reader.getQuery().getSelectStatements()).getReturn();

			JsonArray results;
			
			if ( returnClause == null || returnClause.getFormat() == ReturnFormat.Auto )
				results = advancedSerialize();
			else
				results = serializeBasic();
			
			// totalRows is put before results, so insertion order makes it appear first.
			Map<String, Object> items = QueryExecutionContext.getCurrent().getItems();
			if ( items.containsKey("TotalRows")) {
				Object totalRows = items.get("TotalRows");
				root.put("totalRows", JsonValue.jsonFromObject(totalRows));
			}
			
			root.put("results", results);

			// Null indentation keeps the whole document on one line; the debug branch renders the
			// tree a second time only to log it.
			root.writeTo(writer, null);
			
			if ( log.isDebugEnabled() ) {
				StringWriter w = new StringWriter();
				root.writeTo(w, null);
				log.debug(w.toString());
			}

			
		} catch ( Exception ex) {
			log.error("Error serializing query results", ex);

			throw new SerializationException(ex);
		}
	}

	/**
	 * One object per row holding every column in reader order, with DBNull written as null; a
	 * repeated column name overwrites the earlier value. Zero rows give an empty array.
	 */
	private JsonArray serializeBasic() {

		boolean queryHasResults = reader.moveNext();

		JsonArray results = new JsonArray();

		int fieldCount = reader.getFieldCount();

		while (queryHasResults) {

			JsonObject row = new JsonObject();

			for (int index = 0; index < fieldCount; ++index) {
				String columnName = reader.getName(index);
				Object value = reader.get(index);

				row.put(columnName, JsonValue.jsonFromObject(value));
			}

			results.add(row);

			queryHasResults = reader.moveNext();
		}

		return results;
	}

	/**
	 * The hash table spans all rows, so a row matching an earlier entity adds to that object; e.g.
	 * rows (order 1, line A) and (order 1, line B) yield one order holding a two-item line set.
	 */
	private JsonArray advancedSerialize() {

		SchemaElement rootEntityElement = makeSchema(reader.getFieldMetadata());

		JsonArray results = new JsonArray();
		
		Map<Object, JsonObject> hashTable = new HashMap<Object, JsonObject>();

		boolean hasMoreRows = reader.moveNext();
		while(hasMoreRows) {
			emitEntityData("", rootEntityElement.getName(), rootEntityElement, hashTable, results, null);			
			hasMoreRows = reader.moveNext();
		}
		
		return results;
	}

	/**
	 * The reader must not be advanced yet, since the first moveNext is taken as the first row.
	 */
	public static void serializeData(Writer writer, IDetailedQueryResultReader reader) {
		ArgumentCheck.notNull(writer, "writer");
		ArgumentCheck.notNull(reader, "reader");

		try {
			JsonSerializer serializer = new JsonSerializer(writer, reader);

			serializer.serializeData();
		} catch (ParserConfigurationException pcEx) {
			throw new SerializationException(pcEx);
		} catch (XMLStreamException streamEx) {
			throw new SerializationException(streamEx);
		}
	}
	
	/**
	 * Emits the current row's entity into parent, then recurses into its sets with this entity's
	 * key as the parent key. A known key reuses the stored element, so only its nested sets can
	 * grow.
	 */
	private void emitEntityData(String containerName, String entityName, SchemaElement entityElement, 
			Map<Object, JsonObject> hashTable, JsonArray parent, Object parentHash) {		
		Object hashCode = computeEntityHash(containerName, entityName, entityElement, parentHash);
		
		JsonObject element = null;
		if ( !hashTable.containsKey(hashCode) ) {
            for (SchemaElement schemaElement : entityElement.getChildren().values()) {
                if ( schemaElement.getElementType() != NestedSchemaElementType.Property )
                    continue;

                PropertySchemaElement property = (PropertySchemaElement)schemaElement;

                if (property.getOrdinal() == -1)
                    continue;

                // element stays null while every value so far is DBNull; the first other value
                // creates and registers it.
                element = handleProperty(containerName, hashTable, parent, hashCode, element, property, reader.get(property.getOrdinal()));
            }
		} else {
			element = hashTable.get(hashCode);
		
		}
			
		for (SchemaElement schemaElement : entityElement.getChildren().values()) {
			if ( schemaElement.getElementType() != NestedSchemaElementType.EntitySet )
				continue;
			
			EntitySetSchemaElement entitySet = (EntitySetSchemaElement)schemaElement;
			EntitySchemaElement entity = (EntitySchemaElement)IterableUtils.first(entitySet.getChildren().values());
			
			if ( element == null ) {
				// an entity without values of its own is emitted when one of its sets has an entity
				JsonArray array = new JsonArray();
				emitEntityData(entitySet.getName(), entity.getName(), entity, hashTable, array, hashCode);
				if ( array.size() == 0 )
					continue;
				// Registering under hashCode lets later rows reuse this element, and the remaining
				// sets in this loop see it as non-null.
				element = new JsonObject();
				hashTable.put(hashCode, element);
				parent.add(element);
				element.put(entitySet.getName(), array);
				continue;
			}

   			// The set's array is created on first use and then reused, so children from all rows
   			// collect in one array.
   			JsonArray array = (JsonArray)element.get(entitySet.getName());
			if ( array == null ) {
				array = new JsonArray();
				element.put(entitySet.getName(), array);
			}
			
			emitEntityData(entitySet.getName(), entity.getName(), entity, hashTable, array, hashCode);
		}
	}	
	
	/**
	 * DBNull returns element unchanged. Any other value creates the element if needed, registers
	 * it and appends it to parent. A Java null then adds no key; other values are stored under the
	 * property name.
	 */
	private JsonObject handleProperty(String containerName, Map<Object, JsonObject> hashTable, JsonArray parent, Object entityHash,
			JsonObject element, PropertySchemaElement property, Object value) {
		if ( value == DBNull.Value )
			return element;
		
		if ( element == null ) {
			element = new JsonObject();
			hashTable.put(entityHash, element);
			parent.add(element);
		}
		
		String propertyName = property.getName();

		if (value != null )
			element.put(propertyName, JsonValue.jsonFromObject(value));
		
		return element;
	}	
		
	// the entity's identity: its parent's, its container and name, and its property values
	private Object computeEntityHash(String containerName, String entityName, SchemaElement entityElement, Object parentHash) {
		// A List compares element by element, so two rows give equal keys only when parent key,
		// container, name and every mapped value are equal; e.g. one line under two different
		// orders stays two objects. Values come from the current row, so this must run after
		// moveNext.
		List<Object> entityHash = new ArrayList<Object>();
		entityHash.add(parentHash);
		entityHash.add(containerName);
		entityHash.add(entityName);
	
		for (SchemaElement schemaElement : entityElement.getChildren().values()) {
			if ( schemaElement.getElementType() != NestedSchemaElementType.Property )
				continue;
			
			PropertySchemaElement propertyElement = (PropertySchemaElement)schemaElement;
			
			if ( propertyElement.getOrdinal() == -1 )
				continue;
			
			entityHash.add(reader.get(propertyElement.getOrdinal()));
		}
		
		return entityHash;
	}
	
	/**
	 * Walks each column's path from a placeholder root: Entity and NavigationProperty segments
	 * find or add an entity or set node, Property adds a leaf with the column type and ordinal,
	 * and other segment kinds leave the position unchanged. E.g. Order/Id and Order/Lines/Line/Sku
	 * share the Order node.
	 */
	private SchemaElement makeSchema(Iterable<FieldMetadata> columnsMetadata) {		
		EntitySetSchemaElement root = new EntitySetSchemaElement("Dummy");
		SchemaElement current = null;
		
		for(FieldMetadata columnMetadata : columnsMetadata) {
			current = root;
			
			if ( columnMetadata.getXmlPath() == null )
				continue;
			
			for (XmlPathSegment segment : columnMetadata.getXmlPath().getSegments()) {
				switch(segment.getElementType()) {
				case Entity:
					SchemaElement entity = current.getChildren().get(segment.getName());
					if ( entity == null ) {
						entity = new EntitySchemaElement(segment.getName());
						current.getChildren().put(segment.getName(), entity);
					}
					current = entity;
					break;
					
				case NavigationProperty:
					SchemaElement entitySet = current.getChildren().get(segment.getName());
					if ( entitySet == null ) {
						entitySet = new EntitySetSchemaElement(segment.getName());
						current.getChildren().put(segment.getName(), entitySet);
					}
					current = entitySet;					
					break;
					
				case Property:
					// Any existing child with this name, whatever its kind, makes the path
					// invalid.
					if ( current.getChildren().containsKey(segment.getName()) )
						throw new UnsupportedOperationException(String.format("Invalid path: Property name already exists - [%s]", columnMetadata.getXmlPath()));
					
					PropertySchemaElement property = new PropertySchemaElement(segment.getName(), columnMetadata.getFieldType(), null, columnMetadata.getOrdinal());
					current.getChildren().put(segment.getName(), property);
					current = property;
					break;
					
				default:
				}
			}
		}
		
		// All paths must share one top-level name, whose node becomes the root entity.
		if ( root.getChildren().size() > 1 )
			throw new UnsupportedOperationException(String.format("More than one root element in the generated schema - [%s]", 
					StringUtils.join(root.getChildren().keySet().iterator(), ',')));
		
		return IterableUtils.first(root.getChildren().values());
	}	
}
