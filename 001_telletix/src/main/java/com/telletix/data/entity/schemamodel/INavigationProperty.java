package com.telletix.data.entity.schemamodel;

/**
 * A property that navigates a relationship to the entity at its other end.
 */
public interface INavigationProperty extends IProperty {
	IEntityType getTargetEntityType();

	IRelationship getRelationship();

	/** True when the property is on the relationship's source entity and leads to its target. */
	boolean isSourceEnd();
}
