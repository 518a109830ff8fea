/*
 * Holds one metadata entry whose key, value, property type name and localizable flag are fixed at
 * construction. The entry doubles as its own type, so getType returns this and the type's details
 * come from the same object.
 */
package com.telletix.data.entity.schemamodel;

/**
 * A metadata entry; it is its own type.
 */
public class Metadata implements IMetadata, IMetadataType {

	private final String key;
	private final String value;
	private final String propertyType;
	private final boolean localizable;

	public Metadata(String key, String value, String propertyType, boolean localizable) {
		this.key = key;
		this.value = value;
		this.propertyType = propertyType;
		this.localizable = localizable;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public IMetadataType getType() {
		return this;
	}

	@Override
	public boolean isLocalizable() {
		return localizable;
	}

	@Override
	public String getPropertyType() {
		return propertyType;
	}
}
