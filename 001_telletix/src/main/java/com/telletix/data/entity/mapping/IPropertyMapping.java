package com.telletix.data.entity.mapping;

/**
 * Maps a property to a column, optionally through a transform function.
 */
public interface IPropertyMapping {
	String getProperty();

	String getColumn();

	ITransformElement getTransform();
}
