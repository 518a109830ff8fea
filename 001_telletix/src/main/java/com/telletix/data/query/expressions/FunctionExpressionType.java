package com.telletix.data.query.expressions;

/**
 * Kinds of function calls.
 */
public enum FunctionExpressionType {
	BuiltIn,
	Custom
}
