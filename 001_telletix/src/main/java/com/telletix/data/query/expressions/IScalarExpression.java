package com.telletix.data.query.expressions;

/**
 * A constant value.
 */
public interface IScalarExpression<SType> extends IExpression {
	SType getValue();
}
