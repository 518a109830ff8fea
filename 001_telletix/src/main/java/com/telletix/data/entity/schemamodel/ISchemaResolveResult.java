package com.telletix.data.entity.schemamodel;

import com.telletix.data.entity.SchemaError;

import java.util.Map;

/**
 * The resolved schema with the problems found while resolving it.
 */
public interface ISchemaResolveResult {
	ISchema getSchema();

	Iterable<SchemaError> getErrors();

	Map<String, ISchemaProvider> getProviders();
}
