package com.telletix.data.entity.schemamodel;

/**
 * One end of a relationship.
 */
public interface IRelationshipEnd {
	IEntityType getEntityType();

	/** Name of the navigation property on this end's entity. */
	String getPropertyName();

	String getPropertyDisplayName();

	ISchemaElementLookup<? extends IPrimaryKeyMappingElement> getPrimaryKeyMappings();
}
