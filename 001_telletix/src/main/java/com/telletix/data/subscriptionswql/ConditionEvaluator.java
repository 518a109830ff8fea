package com.telletix.data.subscriptionswql;

import com.telletix.data.query.DBNull;
import com.telletix.data.query.expressions.ComparisonExpression;
import com.telletix.data.subscriptionswql.ast.Expression;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Evaluates a subscription condition against property values. Property names and text compare
 * without regard to case; a comparison with a missing or null value is unknown, as in SQL,
 * and a condition holds only when it is true.
 */
public final class ConditionEvaluator {

	private ConditionEvaluator() {
	}

	public static boolean evaluate(Expression condition, Map<String, Object> properties) {
		return Boolean.TRUE.equals(value(condition, properties));
	}

	/** The value of a node; for a condition TRUE, FALSE or null when unknown. */
	private static Object value(Expression node, Map<String, Object> properties) {
		List<Expression> operands = node.getOperands();
		Object left = operands.isEmpty() ? null : value(operands.get(0), properties);
		Object right = operands.size() < 2 ? null : value(operands.get(1), properties);
		switch (node.getOperator()) {
		case Literal:
			return node.getValue();
		case Property:
			for (Map.Entry<String, Object> property : properties.entrySet())
				if (property.getKey().equalsIgnoreCase((String) node.getValue()))
					return property.getValue() == DBNull.Value ? null : property.getValue();
			return null;
		case Not:
			return left == null ? null : !(Boolean) left;
		case IsNull:
			return left == null;
		case And:
			return FALSE.equals(left) || FALSE.equals(right) ? FALSE : left == null || right == null ? null : TRUE;
		case Or:
			return TRUE.equals(left) || TRUE.equals(right) ? TRUE : left == null || right == null ? null : FALSE;
		case In:
			if (left == null)
				return null;
			for (Expression item : operands.subList(1, operands.size())) {
				Object value = value(item, properties);
				if (value != null && compare(left, value) == 0)
					return true;
			}
			return false;
		default:
		}
		if (left == null || right == null)
			return null;
		switch (node.getOperator()) {
		case Equal:
			return compare(left, right) == 0;
		case NotEqual:
			return compare(left, right) != 0;
		case Less:
			return compare(left, right) < 0;
		case LessOrEqual:
			return compare(left, right) <= 0;
		case Greater:
			return compare(left, right) > 0;
		case GreaterOrEqual:
			return compare(left, right) >= 0;
		default:
			return ComparisonExpression.like(left.toString(), right.toString());
		}
	}

	/** Numbers compare by value, anything else by its text. */
	private static int compare(Object left, Object right) {
		if (left instanceof Number && right instanceof Number)
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
		return left.toString().compareToIgnoreCase(right.toString());
	}
}
