/*
 * Function call node whose kind tells built-in calls from custom ones.
 */
package com.telletix.data.query.expressions;

/**
 * A function call.
 */
public interface IFunctionExpression extends IExpression {
	FunctionExpressionType getFunctionType();
}
