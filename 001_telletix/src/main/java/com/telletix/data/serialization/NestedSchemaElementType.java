/*
 * Node kinds returned by getElementType of the three schema element classes.
 */
package com.telletix.data.serialization;

public enum NestedSchemaElementType {
	Entity,
	EntitySet,
	Property
}
