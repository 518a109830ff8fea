package com.telletix.data.entity.schemamodel;

import com.telletix.data.util.TypeInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * A property of an entity or a column of a storage entity; a key property is its own reference.
 */
public class Property implements IProperty, IPropertyReference {

	final String name;
	final String typeName;
	final ISchemaType parent;
	boolean key;
	String displayName;
	String description;
	/** Set on navigation properties, which relationships inject. */
	boolean injected;
	/** The storage column and transform function that the property maps to, or null. */
	String column;
	String transform;
	List<IMetadata> metadata = new ArrayList<IMetadata>();

	Property(String name, String typeName, ISchemaType parent) {
		this.name = name;
		this.typeName = typeName;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	public ISchemaType getParent() {
		return parent;
	}

	@Override
	public boolean isKey() {
		return key;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isMetric() {
		return false;
	}

	@Override
	public String getUnits() {
		return null;
	}

	@Override
	public String getMaxValue() {
		return null;
	}

	@Override
	public String getMinValue() {
		return null;
	}

	@Override
	public String getValues() {
		return null;
	}

	@Override
	public boolean isInjectedByRelationship() {
		return injected;
	}

	@Override
	public boolean isSortable() {
		return !injected;
	}

	@Override
	public boolean groupBy() {
		return !injected;
	}

	@Override
	public boolean filterBy() {
		return !injected;
	}

	@Override
	public Iterable<IMetadata> getMetadata() {
		return metadata;
	}

	@Override
	public IProperty getProperty() {
		return this;
	}

	@Override
	public String getOutputName() {
		return name;
	}

	@Override
	public TypeInformation getType() {
		return new TypeInformation(typeName);
	}
}
