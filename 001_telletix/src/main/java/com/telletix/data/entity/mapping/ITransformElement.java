package com.telletix.data.entity.mapping;

/**
 * A function that turns a column value into a property value.
 */
public interface ITransformElement {
	String getFunctionName();
}
