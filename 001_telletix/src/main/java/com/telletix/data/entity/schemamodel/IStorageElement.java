package com.telletix.data.entity.schemamodel;

/**
 * A storage entity of a provider.
 */
public interface IStorageElement extends ISchemaType {
	String getProviderName();

	/** The query that defines the storage, or null for a stored entity. */
	String getDefiningQuery();

	ISchemaElementLookup<IProperty> getProperties();
}
