package com.telletix.data.query.expressions;

import com.telletix.data.query.IToople;
import com.telletix.data.util.TypeInformation;

/**
 * A node of an expression tree.
 */
public interface IExpression {
	<T> T accept(IQueryExpressionVisitorOfT<T> visitor);

	/** Evaluates the expression against a row. */
	Object evaluate(IToople tuple);

	/** Evaluates the expression against a row and converts the result to the required type. */
	Object evaluate(IToople tuple, Class<?> requiredType);

	/**
	 * QueryPlan reports a column's type as its field type.
	 */
	TypeInformation getType();
}
