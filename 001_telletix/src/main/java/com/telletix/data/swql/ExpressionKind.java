package com.telletix.data.swql;

/**
 * Kinds of SWQL clauses.
 */
public enum ExpressionKind {
	WithQueryPlan
}
