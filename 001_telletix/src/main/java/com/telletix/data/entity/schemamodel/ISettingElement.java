package com.telletix.data.entity.schemamodel;

/**
 * A setting of a provider.
 */
public interface ISettingElement {
	String getName();

	String getValue();
}
