/*
 * Defines two string functions, ToUpper and ToLower, each a lambda over the first argument's
 * toString. getFunctions builds a map of them. When a query calls one, create checks that the call
 * has exactly one argument and wraps the lambda in a BuiltIn FunctionExpression, which then runs
 * it for each row. The return type is String whatever the parameter types are.
 */
package com.telletix.data.query;

import com.telletix.data.ArgumentException;
import com.telletix.data.query.expressions.FunctionExpression;
import com.telletix.data.query.expressions.FunctionExpressionType;
import com.telletix.data.query.expressions.FunctionInfo;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.IExpressionFactory;
import com.telletix.data.query.expressions.IFunctionExpression;
import com.telletix.data.util.Func;
import com.telletix.data.util.IterableUtils;
import com.telletix.data.util.TypeInformation;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Functions that the information service itself serves: string functions of one argument.
 */
public class BuiltInFunction extends FunctionInfo {

	private final Func<Object[], Object> body;

	private BuiltInFunction(String name, Func<Object[], Object> body) {
		// No inverse function is given, so getInverseName returns null for both functions.
		super(name, null);
		this.body = body;
	}

	public static Map<String, FunctionInfo> getFunctions() {
		// Case-insensitive keys let toupper or TOUPPER find the same entry; each call builds a new
		// map.
		Map<String, FunctionInfo> functions = new TreeMap<String, FunctionInfo>(String.CASE_INSENSITIVE_ORDER);
		functions.put("ToUpper", new BuiltInFunction("ToUpper", args -> args[0].toString().toUpperCase()));
		functions.put("ToLower", new BuiltInFunction("ToLower", args -> args[0].toString().toLowerCase()));
		return functions;
	}

	@Override
	public TypeInformation getReturnType(Iterable<TypeInformation> paramTypes) {
		return new TypeInformation(String.class);
	}

	@Override
	public IFunctionExpression create(IExpressionFactory expressionFactory, Iterable<? extends IExpression> arguments,
			TypeInformation returnType) {
		List<? extends IExpression> argumentList = IterableUtils.toList(arguments);
		if (argumentList.size() != 1)
			throw new ArgumentException(String.format("Function %s takes one argument.", getName()));
		return new FunctionExpression(getName(), FunctionExpressionType.BuiltIn, returnType, argumentList, body);
	}
}
