/*
 * List node for IN (...): evaluation returns a new list holding each member's value in order,
 * DBNull members included, and toString prints the members in parentheses.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.IToople;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of IN (...).
 */
public class ExpressionListExpression extends Expression implements IExpressionListExpression {

	private final List<IExpression> expressions;

	ExpressionListExpression(List<IExpression> expressions) {
		super(ObjectType);
		this.expressions = expressions;
	}

	@Override
	public <T> T accept(IQueryExpressionVisitorOfT<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public Iterable<IExpression> getExpressions() {
		return expressions;
	}

	@Override
	public Object evaluate(IToople tuple) {
		// A fresh list for each row leaves lists returned for earlier rows unchanged.
		List<Object> values = new ArrayList<Object>();
		for (IExpression expression : expressions)
			values.add(expression.evaluate(tuple));
		return values;
	}

	@Override
	public String toString() {
		return expressions.toString().replace('[', '(').replace(']', ')');
	}
}
