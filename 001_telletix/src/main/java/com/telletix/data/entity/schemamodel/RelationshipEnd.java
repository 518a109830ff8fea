package com.telletix.data.entity.schemamodel;

/**
 * One end of a relationship: its entity and the navigation property on it.
 */
public class RelationshipEnd implements IRelationshipEnd {

	String entityName;
	IEntityType entityType;
	String propertyName;
	String propertyDisplayName;
	/** Primary key on the source, foreign key on the target; kept on the source end. */
	final SchemaElementLookup<PrimaryKeyMapping> keys = new SchemaElementLookup<PrimaryKeyMapping>();

	@Override
	public IEntityType getEntityType() {
		return entityType;
	}

	@Override
	public String getPropertyName() {
		return propertyName;
	}

	@Override
	public String getPropertyDisplayName() {
		return propertyDisplayName;
	}

	@Override
	public ISchemaElementLookup<? extends IPrimaryKeyMappingElement> getPrimaryKeyMappings() {
		return keys;
	}
}
