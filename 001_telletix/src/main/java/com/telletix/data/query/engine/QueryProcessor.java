package com.telletix.data.query.engine;

import com.telletix.data.query.IQueryExecutionContext;
import com.telletix.data.query.IQueryResult;
import com.telletix.data.query.IQueryResultReader;

/**
 * Parses SWQL queries and runs them against the data providers.
 */
public final class QueryProcessor {

	private QueryProcessor() {
	}

	public static IQueryResultReader processQuery(String query, IQueryExecutionContext context) {
		return processQueryWithDeferredReaderCreation(query, context).getReader();
	}

	public static IQueryResult processQueryWithDeferredReaderCreation(String query, IQueryExecutionContext context) {
		throw new UnsupportedOperationException("see issue: SWQL query engine");
	}
}
