package com.telletix.data.swql;

/**
 * A WITH clause, such as WITH QUERYPLAN.
 */
public interface IWithClause {
	ExpressionKind getExpressionKind();
}
