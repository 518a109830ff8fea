/*
 * Builds constant nodes from a value or from text, and wraps custom function calls for function
 * descriptors to use in create.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.util.TypeInformation;

/**
 * Makes expression nodes.
 */
public interface IExpressionFactory {
	IExpression makeScalarExpression(Object value, TypeInformation type);

	IExpression makeScalarExpression(String value, TypeInformation type);

	IFunctionExpression makeCustomFunction(IFunctionExpression function);
}
