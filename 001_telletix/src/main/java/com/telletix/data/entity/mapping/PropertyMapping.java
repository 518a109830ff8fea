/*
 * Property-to-column mapping that serves as its own transform element, so a single object answers
 * both the mapping and the transform questions.
 */
package com.telletix.data.entity.mapping;

/**
 * Maps a property to a column; its transform, if any, is itself.
 */
public class PropertyMapping implements IPropertyMapping, ITransformElement {

	private final String property;
	private final String column;
	private final String functionName;

	PropertyMapping(String property, String column, String functionName) {
		this.property = property;
		this.column = column;
		this.functionName = functionName;
	}

	@Override
	public String getProperty() {
		return property;
	}

	@Override
	public String getColumn() {
		return column;
	}

	@Override
	public ITransformElement getTransform() {
		// Returns null when no function name is set, so callers test the transform against null
		// before asking for its function name.
		return functionName == null ? null : this;
	}

	@Override
	public String getFunctionName() {
		return functionName;
	}
}
