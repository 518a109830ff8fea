package com.telletix.data.entity.schemamodel;

import com.telletix.data.query.IDataProviderFactory;

/**
 * Resolves names of a loaded schema and reports the problems found as {@link com.telletix.data.entity.SchemaError}s.
 */
public class SchemaFactory implements ISchemaFactory {

	@Override
	public ISchemaResolveResult resolve(ISchema schema, IDataProviderFactory dataProviderFactory) {
		throw new UnsupportedOperationException("see issue: Schema model, schema files and loader");
	}
}
