package com.telletix.data.entity.schemamodel;

/**
 * The type of a metadata entry.
 */
public interface IMetadataType {
	/** True when the value is a resource key of localized text. */
	boolean isLocalizable();

	/** .NET type name of the value. */
	String getPropertyType();
}
