package com.telletix.data.swql;

/**
 * A parsed SWQL query.
 */
public interface IQueryExpr {
	Iterable<ISelectStatement> getSelectStatements();
}
