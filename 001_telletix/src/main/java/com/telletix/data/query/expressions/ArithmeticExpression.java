/*
 * Evaluates a binary arithmetic node. Both operands are evaluated against the row, and a null or
 * DBNull on either side gives DBNull. Otherwise compute picks string concatenation, integer
 * arithmetic or double arithmetic from the runtime types of the operands.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.ArgumentException;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;

/**
 * + - * / % of two operands; + of a string concatenates.
 */
public class ArithmeticExpression extends Expression implements IArithmeticExpression {

	private final String operator;
	private final IExpression left;
	private final IExpression right;

	ArithmeticExpression(String operator, IExpression left, IExpression right) {
		// The static type is the operands' type when both match, else Object.
		super(left.getType().equals(right.getType()) ? left.getType() : ObjectType);
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	@Override
	public <T> T accept(IQueryExpressionVisitorOfT<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public Object evaluate(IToople tuple) {
		Object l = left.evaluate(tuple);
		Object r = right.evaluate(tuple);
		return isNull(l) || isNull(r) ? DBNull.Value : compute(operator, l, r);
	}

	static Object compute(String operator, Object l, Object r) {
		// With + and a string on either side, both are joined as text: 'a' + 3 gives "a3".
		if ((l instanceof String || r instanceof String) && operator.equals("+"))
			return l.toString() + r;
		if (!(l instanceof Number && r instanceof Number))
			throw new ArgumentException(String.format("Operator %s cannot be applied to '%s' and '%s'.", operator, l, r));
		Number a = (Number) l;
		Number b = (Number) r;
		if (isIntegral(a) && isIntegral(b)) {
			long x = a.longValue();
			long y = b.longValue();
			// Any operator other than +, -, * and / falls through to %; integer division by zero
			// throws ArithmeticException.
			long result = operator.equals("+") ? x + y : operator.equals("-") ? x - y : operator.equals("*") ? x * y
				: operator.equals("/") ? x / y : x % y;
			// Two Integers give an int, as 7 / 2 gives 3; a Long, Short or Byte operand makes the
			// result a long.
			return a instanceof Integer && b instanceof Integer ? (Object) (int) result : (Object) result;
		}
		// Mixed or floating-point operands use doubles, so 7 / 2.0 gives 3.5.
		double x = a.doubleValue();
		double y = b.doubleValue();
		return operator.equals("+") ? x + y : operator.equals("-") ? x - y : operator.equals("*") ? x * y
			: operator.equals("/") ? x / y : x % y;
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	@Override
	public String toString() {
		return "(" + left + " " + operator + " " + right + ")";
	}
}
