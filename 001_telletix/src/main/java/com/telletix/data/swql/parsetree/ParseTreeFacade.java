package com.telletix.data.swql.parsetree;

import com.telletix.data.query.IDataProviderCatalog;
import com.telletix.data.swql.ISwqlExpressionFactory;
import com.telletix.data.swql.ISwqlParser;

/**
 * Entry points of the SWQL parser.
 */
public final class ParseTreeFacade {

	private ParseTreeFacade() {
	}

	public static ISwqlExpressionFactory makeSwqlExpressionFactory(IDataProviderCatalog dataProviderCatalog) {
		return new ISwqlExpressionFactory() {
		};
	}

	/** A parser that returns {@link SelectStatement}s. */
	public static ISwqlParser makeSwqlParser() {
		return (query, schema, catalog) -> new SwqlParser(query, schema, catalog).parse();
	}
}
