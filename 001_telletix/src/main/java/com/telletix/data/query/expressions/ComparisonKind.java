/*
 * Operators a comparison node can carry, including negated forms, IN and LIKE.
 */
package com.telletix.data.query.expressions;

/**
 * Operators of {@link IComparisonExpression}.
 */
public enum ComparisonKind {
	Equal,
	NotEqual,
	Greater,
	GreaterOrEqual,
	Lower,
	LowerOrEqual,
	NotGreater,
	NotLower,
	In,
	NotIn,
	Like,
	NotLike
}
