/*
 * Turns SWQL text into a runnable plan. It parses the text against the context's schema and
 * provider catalog, may rewrite the query for storage limitations, and takes the first select
 * statement. It may then rewrite that statement for entity limitations and builds a QueryPlan from
 * it. processQuery does the same and asks the plan for a reader at once.
 */
package com.telletix.data.query.engine;

import com.telletix.data.query.ILimitationProvider;
import com.telletix.data.query.IQueryExecutionContext;
import com.telletix.data.query.IQueryResult;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.swql.IQueryExpr;
import com.telletix.data.swql.ISelectStatement;
import com.telletix.data.swql.parsetree.ParseTreeFacade;
import com.telletix.data.swql.parsetree.SelectStatement;
import com.telletix.data.util.IterableUtils;

/**
 * Parses SWQL queries and runs them against the data providers.
 */
public final class QueryProcessor {

	private QueryProcessor() {
	}

	public static IQueryResultReader processQuery(String query, IQueryExecutionContext context) {
		return processQueryWithDeferredReaderCreation(query, context).getReader();
	}

	/** Parses the query, applies the limitations the limitation provider supports and plans it. */
	public static IQueryResult processQueryWithDeferredReaderCreation(String query, IQueryExecutionContext context) {
		IQueryExpr parsed = ParseTreeFacade.makeSwqlParser().parse(query, context.getSchema(),
			context.getDataProviderCatalog());
		ILimitationProvider limitations = context.getLimitationProvider();
		// Storage limits rewrite the whole parsed query; entity limits below then rewrite only its
		// first select statement.
		if (limitations.supportsStorageLimitation())
			parsed = limitations.applyLimitations(context.getSchema(), parsed, context.getPrimaryIdentity());
		ISelectStatement select = IterableUtils.first(parsed.getSelectStatements());
		if (limitations.supportsEntityLimitation())
			select = limitations.applyLimitationsToEntities(context.getSchema(), select, context.getPrimaryIdentity());
		// Select statements after the first are not passed to the plan.
		return new QueryPlan((SelectStatement) select, context);
	}
}
