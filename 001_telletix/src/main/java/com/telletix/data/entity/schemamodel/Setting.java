/*
 * Immutable name-value pair for one provider setting; its constructor is package-private, so only
 * code in this package creates instances.
 */
package com.telletix.data.entity.schemamodel;

/**
 * A setting of a provider.
 */
public class Setting implements ISettingElement {

	private final String name;
	private final String value;

	Setting(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
}
