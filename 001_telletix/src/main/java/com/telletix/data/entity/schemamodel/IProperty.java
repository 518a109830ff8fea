package com.telletix.data.entity.schemamodel;

/**
 * A property of an entity or a column of a storage entity.
 */
public interface IProperty {
	String getName();

	/** .NET type name, e.g. System.String. */
	String getTypeName();

	/** The entity or storage entity that holds the property. */
	ISchemaType getParent();

	boolean isKey();

	String getDisplayName();

	String getDescription();

	boolean isMetric();

	String getUnits();

	String getMaxValue();

	String getMinValue();

	String getValues();

	boolean isInjectedByRelationship();

	boolean isSortable();

	boolean groupBy();

	boolean filterBy();

	Iterable<IMetadata> getMetadata();
}
