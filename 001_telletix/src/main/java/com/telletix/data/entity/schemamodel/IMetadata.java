package com.telletix.data.entity.schemamodel;

/**
 * A metadata entry of an entity, property or relationship.
 */
public interface IMetadata {
	String getKey();

	String getValue();

	IMetadataType getType();
}
