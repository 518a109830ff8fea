/*
 * Wraps a base type's property for an inheriting entity: it keeps the original's name, type, key
 * flag, texts, injected flag and metadata, and returns the original on request.
 */
package com.telletix.data.entity.schemamodel;

/**
 * A base type's property as the inheriting entity holds it.
 */
public class InheritedProperty extends Property implements IInheritedProperty {

	private final Property original;

	InheritedProperty(Property original, IEntityType parent) {
		super(original.name, original.typeName, parent);
		this.original = original;
		key = original.key;
		displayName = original.displayName;
		description = original.description;
		injected = original.injected;
		metadata = original.metadata;
	}

	@Override
	public IProperty getOriginalProperty() {
		return original;
	}
}
