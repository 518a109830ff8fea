/*
 * Holds a schema-declared provider's name, the bean type name and a case-insensitive lookup of its
 * settings, which the loader fills through the package-visible field. It declares no functions of
 * its own: getFunctions always returns an empty list.
 */
package com.telletix.data.entity.schemamodel;

import com.telletix.data.query.expressions.FunctionInfo;

import java.util.Collections;

/**
 * A data provider declared by a schema file, with its settings.
 */
public class ProviderElement implements IProviderElement {

	private final String name;
	private final String typeName;
	final SchemaElementLookup<Setting> settings = new SchemaElementLookup<Setting>();

	ProviderElement(String name, String typeName) {
		this.name = name;
		this.typeName = typeName;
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
	public ISchemaElementLookup<? extends ISettingElement> getSettings() {
		return settings;
	}

	@Override
	public Iterable<FunctionInfo> getFunctions() {
		return Collections.emptyList();
	}
}
