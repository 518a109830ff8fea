package com.telletix.data.entity.schemamodel;

/**
 * A data provider that has already been created and initialized while the schema was resolved.
 */
public interface ISchemaProvider {
}
