package com.telletix.data.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the result schema built from the fields' XML paths.
 */
public abstract class SchemaElement {

	private String name;
	private final Map<String, SchemaElement> children = new LinkedHashMap<String, SchemaElement>();

	public SchemaElement() {
	}

	public SchemaElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, SchemaElement> getChildren() {
		return children;
	}

	public abstract NestedSchemaElementType getElementType();
}
