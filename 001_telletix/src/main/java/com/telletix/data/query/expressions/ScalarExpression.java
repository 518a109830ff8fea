/*
 * Holds a constant of a query expression: evaluate ignores the row and maps a null value to
 * DBNull.Value, and toString gives its SQL text.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;
import com.telletix.data.util.TypeInformation;

/**
 * A constant.
 */
public class ScalarExpression<SType> extends Expression implements IScalarExpression<SType> {

	private final SType value;

	ScalarExpression(SType value, TypeInformation type) {
		super(type);
		this.value = value;
	}

	@Override
	public <T> T accept(IQueryExpressionVisitorOfT<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public SType getValue() {
		return value;
	}

	@Override
	public Object evaluate(IToople tuple) {
		return value == null ? DBNull.Value : value;
	}

	@Override
	public String toString() {
		if (isNull(value))
			return "NULL";
		// Strings are quoted with inner quotes doubled, so it's prints as 'it''s'; other values
		// use their own toString.
		return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : value.toString();
	}
}
