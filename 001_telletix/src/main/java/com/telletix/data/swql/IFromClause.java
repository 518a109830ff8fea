package com.telletix.data.swql;

/**
 * The FROM clause.
 */
public interface IFromClause {
	Iterable<ISourceExpression> getSources();
}
