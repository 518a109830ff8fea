package com.telletix.data.query.expressions;

/**
 * A query parameter, @name.
 */
public interface IParameterExpression extends IExpression {
	String getName();
}
