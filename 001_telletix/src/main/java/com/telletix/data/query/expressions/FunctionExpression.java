/*
 * Call node shared by built-in and custom functions. It evaluates each argument against the row in
 * order and returns DBNull at the first null or DBNull argument; otherwise it hands the value
 * array to the body. The declared return type comes from the caller, not from the body.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;
import com.telletix.data.util.Func;
import com.telletix.data.util.TypeInformation;

import java.util.List;

/**
 * A function call; null when an argument is null, else the function's body applied to the argument values.
 */
public class FunctionExpression extends Expression implements IFunctionExpression {

	private final String name;
	private final FunctionExpressionType functionType;
	private final List<? extends IExpression> arguments;
	private final Func<Object[], Object> body;

	public FunctionExpression(String name, FunctionExpressionType functionType, TypeInformation returnType,
			List<? extends IExpression> arguments, Func<Object[], Object> body) {
		super(returnType);
		this.name = name;
		this.functionType = functionType;
		this.arguments = arguments;
		this.body = body;
	}

	@Override
	public <T> T accept(IQueryExpressionVisitorOfT<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public FunctionExpressionType getFunctionType() {
		return functionType;
	}

	@Override
	public Object evaluate(IToople tuple) {
		Object[] values = new Object[arguments.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = arguments.get(i).evaluate(tuple);
			// Later arguments are not evaluated once one is missing, and for ToUpper(null) the
			// body never runs.
			if (isNull(values[i]))
				return DBNull.Value;
		}
		return body.process(values);
	}

	@Override
	public String toString() {
		return name + arguments.toString().replace('[', '(').replace(']', ')');
	}
}
