package com.telletix.data.entity.schemamodel;

import java.util.List;

/**
 * Loads the schema files of an endpoint.
 */
public interface ISchemaLoader {
	ISchema loadSchemas(List<String> schemaDirectories, List<String> schemaResources);
}
