/*
 * Base segment of an XmlPath, pairing an element type with a name; subclasses fix the element type
 * and add their own data.
 */
package com.telletix.data;

/**
 * One segment of the XML path of a result column.
 */
public class XmlPathSegment {

	public enum ElementType {
		Entity,
		NavigationProperty,
		Property
	}

	private final ElementType elementType;
	private final String name;

	public XmlPathSegment(ElementType elementType, String name) {
		this.elementType = elementType;
		this.name = name;
	}

	public ElementType getElementType() {
		return elementType;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Gives kind and name joined by a colon, e.g. "Entity:Node", unlike XmlPath.toString,
		// which joins names only.
		return elementType + ":" + name;
	}
}
