package com.telletix.data.query.expressions;

/**
 * Operators of {@link IUnaryExpression}.
 */
public enum UnaryOperator {
	Negate,
	BitwizeNot,
	Not,
	IsNull,
	IsNotNull
}
