/*
 * Schema-tree node for an entity, reporting Entity from getElementType so the JSON serializer can
 * tell it apart from set and property nodes. makeSchema builds it with the name-only constructor,
 * which leaves entityType null and isDynamic false.
 */
package com.telletix.data.serialization;

public class EntitySchemaElement extends SchemaElement {

	private String entityType;
	private boolean isDynamic;
	
	public EntitySchemaElement() {
	}
	
	public EntitySchemaElement(final String name) {
		super(name);
	}

	public EntitySchemaElement(final String name, final String entityType, final boolean isDynamic) {
		super(name);
		
		this.entityType = entityType;
		this.isDynamic = isDynamic;
	}	
	
	@Override
	public NestedSchemaElementType getElementType() {
		return NestedSchemaElementType.Entity;
	}

	public String getEntityType() {
		return entityType;
	}
	
	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
	
	public boolean isDynamic() {
		return isDynamic;
	}
	
	public void setIsDynamic(boolean isDynamic) {
		this.isDynamic = isDynamic;
	}
}
