package com.telletix.data.addons;

/**
 * Told when a provider's schema changes.
 */
public interface ISchemaWatcher {
	void schemaChanged();
}
