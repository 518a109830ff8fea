package com.telletix.data.query;

/**
 * Finds the data provider that a schema's provider element names.
 */
public interface IDataProviderFactory {
	/** The provider registered under the type name, or null. */
	IDataProvider getDataProvider(String typeName);
}
