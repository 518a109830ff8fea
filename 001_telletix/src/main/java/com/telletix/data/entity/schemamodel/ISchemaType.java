package com.telletix.data.entity.schemamodel;

/**
 * A named type of the schema: an entity or a storage entity.
 */
public interface ISchemaType {
	/** The fully qualified name, e.g. System.Subscription. */
	String getIdentity();
}
