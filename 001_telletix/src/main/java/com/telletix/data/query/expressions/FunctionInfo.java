package com.telletix.data.query.expressions;

import com.telletix.data.util.TypeInformation;

/**
 * Describes a function that queries may call.
 */
public abstract class FunctionInfo {

	private final String name;
	private final String inverseName;

	protected FunctionInfo(String name, String inverseName) {
		this.name = name;
		this.inverseName = inverseName;
	}

	public String getName() {
		return name;
	}

	/** Name of the function that undoes this one, as a mapping transform needs it. */
	public String getInverseName() {
		return inverseName;
	}

	public abstract TypeInformation getReturnType(Iterable<TypeInformation> paramTypes);

	public abstract IFunctionExpression create(IExpressionFactory expressionFactory,
			Iterable<? extends IExpression> arguments, TypeInformation returnType);
}
