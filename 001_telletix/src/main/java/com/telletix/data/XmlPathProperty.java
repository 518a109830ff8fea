/*
 * Property segment of an XmlPath, which adds a default value to the name kept by XmlPathSegment.
 */
package com.telletix.data;

/**
 * Property segment of an XML path.
 */
public class XmlPathProperty extends XmlPathSegment {

	private final String defaultValue;

	public XmlPathProperty(String name, String defaultValue) {
		// The element type is fixed to Property for every instance.
		super(ElementType.Property, name);
		this.defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
