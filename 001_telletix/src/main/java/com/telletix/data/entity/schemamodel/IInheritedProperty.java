package com.telletix.data.entity.schemamodel;

/**
 * A property that an entity inherits from a base type.
 */
public interface IInheritedProperty extends IProperty {
	IProperty getOriginalProperty();
}
