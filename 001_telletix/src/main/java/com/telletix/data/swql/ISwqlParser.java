package com.telletix.data.swql;

import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.query.IDataProviderCatalog;

/**
 * Parses SWQL text.
 */
public interface ISwqlParser {
	/** Parses a SELECT statement, resolving its names in the schema and its function calls through the catalog. */
	IQueryExpr parse(String query, ISchema schema, IDataProviderCatalog catalog);
}
