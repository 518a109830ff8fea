/*
 * Models a property that a relationship adds to the entity at one end, leading to the other end's
 * entity. Because it is always marked injected, Property reports it as not sortable, groupable or
 * filterable.
 */
package com.telletix.data.entity.schemamodel;

/**
 * A property that a relationship injects into the entity at one of its ends.
 */
public class NavigationProperty extends Property implements INavigationProperty {

	private final IEntityType targetEntityType;
	private final IRelationship relationship;
	private final boolean sourceEnd;

	NavigationProperty(RelationshipEnd end, IEntityType targetEntityType, IRelationship relationship, boolean sourceEnd) {
		// The name comes from the end, the type name is the target's identity, and the parent is
		// the end's entity, so that entity must be linked to the end before construction.
		super(end.propertyName, targetEntityType.getIdentity(), end.entityType);
		this.targetEntityType = targetEntityType;
		this.relationship = relationship;
		this.sourceEnd = sourceEnd;
		displayName = end.propertyDisplayName;
		injected = true;
	}

	@Override
	public IEntityType getTargetEntityType() {
		return targetEntityType;
	}

	@Override
	public IRelationship getRelationship() {
		return relationship;
	}

	@Override
	public boolean isSourceEnd() {
		return sourceEnd;
	}
}
