package com.telletix.data.entity.schemamodel;

/**
 * A relationship between two entities.
 */
public interface IRelationship {
	String getIdentity();

	String getName();

	String getDescription();

	String getDisplayName();

	/** e.g. System.Hosting or System.Reference */
	String getBaseTypeName();

	IRelationshipEnd getSource();

	IRelationshipEnd getTarget();

	Iterable<IMetadata> getMetadata();
}
