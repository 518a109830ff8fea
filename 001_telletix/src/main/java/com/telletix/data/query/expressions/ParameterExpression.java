/*
 * Parameter node that reads @name from the thread's current QueryExecutionContext at each
 * evaluation, so setCurrent must run on the evaluating thread first.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.ArgumentException;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;
import com.telletix.data.query.QueryExecutionContext;

import java.util.Map;

/**
 * A query parameter; its value comes from the parameters of the current query execution context.
 */
public class ParameterExpression extends Expression implements IParameterExpression {

	private final String name;

	ParameterExpression(String name) {
		super(ObjectType);
		this.name = name;
	}

	@Override
	public <T> T accept(IQueryExpressionVisitorOfT<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object evaluate(IToople tuple) {
		Map<String, Object> parameters = QueryExecutionContext.getCurrent().getParameters();
		// A name missing from the map throws, but a key present with a null value is allowed and
		// yields DBNull; the map QueryExecutionContext builds matches names without regard to
		// case.
		if (!parameters.containsKey(name))
			throw new ArgumentException(String.format("No value given for parameter @%s.", name));
		Object value = parameters.get(name);
		return value == null ? DBNull.Value : value;
	}

	@Override
	public String toString() {
		return "@" + name;
	}
}
