/*
 * Leaf of the schema tree: one value with its type information, an optional default and the
 * ordinal of the result column that supplies it. makeSchema creates one per Property path segment
 * with a null default.
 */
package com.telletix.data.serialization;

import com.telletix.data.util.TypeInformation;

public class PropertySchemaElement extends SchemaElement {
	private TypeInformation propertyType;
	private String defaultValue;
	/**
	 * -1 means no result column feeds this property; the JSON serializer skips such properties
	 * when hashing and reading values.
	 */
	private int ordinal = -1;
	

	public PropertySchemaElement(final String name, final TypeInformation propertyType,
			final String defaultValue) {
		// Without an ordinal, the property starts unmapped at -1.
		this(name, propertyType, defaultValue, -1);
	}	
	
	public PropertySchemaElement(final String name, final TypeInformation propertyType,
			final String defaultValue, int ordinal) {
		super(name);
		
		this.propertyType = propertyType;
		this.defaultValue = defaultValue;
		this.ordinal = ordinal;
	}

	@Override
	public NestedSchemaElementType getElementType() {
		return NestedSchemaElementType.Property;
	}

	public TypeInformation getPropertyType() {
		return this.propertyType;
	}
	
	public void setPropertyType(final TypeInformation value) {
		this.propertyType = value;
	}
	
	public String getDefaultValue() {
		return this.defaultValue;
	}
	
	public void setDefaultValue(final String value) {
		this.defaultValue = value;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}	
}
