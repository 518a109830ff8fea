package com.telletix.data.query.expressions;

/**
 * A list of values, as IN (...) takes it.
 */
public interface IExpressionListExpression extends IExpression {
	Iterable<IExpression> getExpressions();
}
