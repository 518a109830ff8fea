package com.telletix.data.entity.schemamodel;

import com.telletix.data.query.expressions.FunctionInfo;

/**
 * A data provider declared by a schema.
 */
public interface IProviderElement {
	String getName();

	/** Name of the bean that implements the provider. */
	String getTypeName();

	ISchemaElementLookup<? extends ISettingElement> getSettings();

	Iterable<FunctionInfo> getFunctions();
}
