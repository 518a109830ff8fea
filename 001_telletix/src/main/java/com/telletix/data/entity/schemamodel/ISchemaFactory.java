/*
 * Resolves a loaded schema's names, using a factory that supplies data providers.
 */
package com.telletix.data.entity.schemamodel;

import com.telletix.data.query.IDataProviderFactory;

/**
 * Resolves a loaded schema.
 */
public interface ISchemaFactory {
	ISchemaResolveResult resolve(ISchema schema, IDataProviderFactory dataProviderFactory);
}
