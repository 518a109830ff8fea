/*
 * Evaluates AND and OR with short-circuiting: the right operand is evaluated only when the left
 * does not already decide the result.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;

/**
 * AND / OR with three-valued logic: unknown (DBNull) unless one operand decides.
 */
public class LogicalExpression extends Expression implements ILogicalExpression {

	private final LogicalConnector connector;
	private final IExpression left;
	private final IExpression right;

	LogicalExpression(LogicalConnector connector, IExpression left, IExpression right) {
		super(BooleanType);
		this.connector = connector;
		this.left = left;
		this.right = right;
	}

	@Override
	public <T> T accept(IQueryExpressionVisitorOfT<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public LogicalConnector getConnector() {
		return connector;
	}

	@Override
	public IExpression getLeftOperand() {
		return left;
	}

	@Override
	public IExpression getRightOperand() {
		return right;
	}

	@Override
	public Object evaluate(IToople tuple) {
		// false decides AND, true decides OR
		Boolean decisive = connector == LogicalConnector.Or;
		Object l = left.evaluate(tuple);
		// Only Boolean true or false decides; a DBNull left still lets the right side decide, so
		// NULL AND false gives false.
		if (decisive.equals(l))
			return decisive;
		Object r = right.evaluate(tuple);
		if (decisive.equals(r))
			return decisive;
		// When neither side decides, the result is unknown if either side is missing, else the
		// non-deciding value: true AND true gives true, and NULL OR false gives DBNull.
		return isNull(l) || isNull(r) ? DBNull.Value : !decisive;
	}

	@Override
	public String toString() {
		return "(" + left + " " + connector.name().toUpperCase() + " " + right + ")";
	}
}
