/*
 * Applies one operator to the value of one operand for a row and prints the result as SQL text.
 * The result type is the operand's for Negate and BitwizeNot, and BooleanType for the rest.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;

/**
 * NOT, IS [NOT] NULL, negation and bitwise not of one operand.
 */
public class UnaryExpression extends Expression implements IUnaryExpression {

	private final UnaryOperator operator;
	private final IExpression operand;

	UnaryExpression(UnaryOperator operator, IExpression operand) {
		super(operator == UnaryOperator.Negate || operator == UnaryOperator.BitwizeNot ? operand.getType() : BooleanType);
		this.operator = operator;
		this.operand = operand;
	}

	@Override
	public <T> T accept(IQueryExpressionVisitorOfT<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public UnaryOperator getOperator() {
		return operator;
	}

	@Override
	public IExpression getOperand() {
		return operand;
	}

	@Override
	public Object evaluate(IToople tuple) {
		Object value = operand.evaluate(tuple);
		// IS NULL and IS NOT NULL are tested before the null check below, because they must give a
		// boolean for a null operand rather than DBNull.Value.
		if (operator == UnaryOperator.IsNull || operator == UnaryOperator.IsNotNull)
			return isNull(value) == (operator == UnaryOperator.IsNull);
		if (isNull(value))
			return DBNull.Value;
		switch (operator) {
		case Not:
			return !(Boolean) value;
		case Negate:
			// Negation is handed to ArithmeticExpression.compute as 0 minus the value.
			return ArithmeticExpression.compute("-", 0, value);
		default:
			// Only BitwizeNot reaches here; the value is widened to long before its bits are
			// flipped, so 5 gives -6.
			return ~((Number) value).longValue();
		}
	}

	@Override
	public String toString() {
		switch (operator) {
		case Not:
			return "NOT " + operand;
		case IsNull:
			return operand + " IS NULL";
		case IsNotNull:
			return operand + " IS NOT NULL";
		case Negate:
			return "-" + operand;
		default:
			return "~" + operand;
		}
	}
}
