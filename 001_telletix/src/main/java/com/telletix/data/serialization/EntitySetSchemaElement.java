/*
 * Schema node for a set of entities; makeSchema makes one for each NavigationProperty path segment
 * and one as its placeholder root.
 */
package com.telletix.data.serialization;

public class EntitySetSchemaElement extends SchemaElement {

	public EntitySetSchemaElement() {
	}
	
	public EntitySetSchemaElement(final String name) {
		super(name);
	}
	
	@Override
	public NestedSchemaElementType getElementType() {
		return NestedSchemaElementType.EntitySet;
	}

}
