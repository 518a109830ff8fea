/*
 * Evaluates one comparison on a row with three-valued logic: a null operand yields DBNull rather
 * than TRUE or FALSE. IN and NOT IN scan a value list, LIKE uses a case-insensitive pattern, and
 * the remaining operators turn the result of compare into a Boolean. compare and like are public
 * and static, so other evaluators reuse them.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;
import com.telletix.data.util.TypeHelper;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * A comparison; unknown (DBNull) when an operand is null.
 */
public class ComparisonExpression extends Expression implements IComparisonExpression {

	/**
	 * toString indexes this array by the ComparisonKind ordinal, so its order must match the order
	 * of the enum constants.
	 */
	private static final String[] Symbols = { "=", "<>", ">", ">=", "<", "<=", "!>", "!<", "IN", "NOT IN", "LIKE",
		"NOT LIKE" };

	private final ComparisonKind operator;
	private final IExpression left;
	private final IExpression right;

	ComparisonExpression(ComparisonKind operator, IExpression left, IExpression right) {
		super(BooleanType);
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	@Override
	public <T> T accept(IQueryExpressionVisitorOfT<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public ComparisonKind getOperator() {
		return operator;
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
		Object l = left.evaluate(tuple);
		// A null left operand makes even IN unknown, before the list is evaluated.
		if (isNull(l))
			return DBNull.Value;
		if (operator == ComparisonKind.In || operator == ComparisonKind.NotIn) {
			boolean hasNull = false;
			for (IExpression item : ((IExpressionListExpression) right).getExpressions()) {
				Object value = item.evaluate(tuple);
				if (isNull(value))
					hasNull = true;
				else if (compare(l, value) == 0)
					return operator == ComparisonKind.In;
			}
			// no match against a list with a null is unknown
			return hasNull ? DBNull.Value : operator == ComparisonKind.NotIn;
		}
		Object r = right.evaluate(tuple);
		if (isNull(r))
			return DBNull.Value;
		if (operator == ComparisonKind.Like || operator == ComparisonKind.NotLike)
			return like(l.toString(), r.toString()) == (operator == ComparisonKind.Like);
		int c = compare(l, r);
		switch (operator) {
		case Equal:
			return c == 0;
		case NotEqual:
			return c != 0;
		case Greater:
			return c > 0;
		case GreaterOrEqual:
		case NotLower:
			return c >= 0;
		case Lower:
			return c < 0;
		// Reached by every kind not handled above.
		default:
			return c <= 0;
		}
	}

	/** Compares two values that are not null: numbers by value, strings ignoring case, a string as the other's type. */
	@SuppressWarnings("unchecked")
	public static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			// Any floating operand compares as a double. Otherwise both values go through
			// BigDecimal text, so Integer 10 equals Long 10, and 2.0 equals 2.00 because compareTo
			// ignores scale.
			if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof String && b instanceof String)
			return ((String) a).compareToIgnoreCase((String) b);
		// A string compared with another type is first converted to that type, so "5" against
		// Integer 5 gives 0.
		if (a instanceof String)
			a = TypeHelper.changeType(a, b.getClass());
		else if (b instanceof String)
			b = TypeHelper.changeType(b, a.getClass());
		return ((Comparable<Object>) a).compareTo(b);
	}

	// % matches any text, _ one character
	public static boolean like(String value, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}

	@Override
	public String toString() {
		return left + " " + Symbols[operator.ordinal()] + " " + right;
	}
}
