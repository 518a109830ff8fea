package com.telletix.data.query.expressions;

/**
 * Two conditions joined by AND or OR.
 */
public interface ILogicalExpression extends IExpression {
	LogicalConnector getConnector();

	IExpression getLeftOperand();

	IExpression getRightOperand();
}
