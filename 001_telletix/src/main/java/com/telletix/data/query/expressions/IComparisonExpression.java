package com.telletix.data.query.expressions;

/**
 * A comparison of two operands.
 */
public interface IComparisonExpression extends IExpression {
	ComparisonKind getOperator();

	IExpression getLeftOperand();

	IExpression getRightOperand();
}
