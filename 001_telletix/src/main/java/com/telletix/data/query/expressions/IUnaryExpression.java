package com.telletix.data.query.expressions;

/**
 * An operation on one operand.
 */
public interface IUnaryExpression extends IExpression {
	UnaryOperator getOperator();

	IExpression getOperand();
}
