package com.telletix.data.subscriptionswql.ast;

import java.util.Arrays;
import java.util.List;

/**
 * A node of a subscription condition: a literal, a property name, or an operator applied to its operands.
 */
public class Expression {

	public enum Operator {
		Literal, Property, Equal, NotEqual, Less, LessOrEqual, Greater, GreaterOrEqual, Like, In, IsNull, And, Or, Not
	}

	private final Operator operator;
	private final Object value;
	private final List<Expression> operands;

	/** A literal value or, for {@link Operator#Property}, the property name. */
	public Expression(Operator operator, Object value) {
		this(operator, value, Arrays.<Expression>asList());
	}

	public Expression(Operator operator, List<Expression> operands) {
		this(operator, null, operands);
	}

	private Expression(Operator operator, Object value, List<Expression> operands) {
		this.operator = operator;
		this.value = value;
		this.operands = operands;
	}

	public Operator getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}

	public List<Expression> getOperands() {
		return operands;
	}
}
