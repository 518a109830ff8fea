/*
 * Stores function descriptors per data provider and looks them up by name, either within one
 * provider or by name alone. makeFunction builds a call node, with or without an explicit return
 * type, and getFunctionReturnType gives the type of such a call.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.IDataProvider;
import com.telletix.data.util.TypeInformation;

/**
 * The functions an endpoint serves, by name and by provider.
 */
public interface IFunctionRegistry {
	void registerFunctions(IDataProvider provider, Iterable<? extends FunctionInfo> functions);

	void registerFunction(IDataProvider provider, FunctionInfo function);

	FunctionInfo getFunction(IDataProvider provider, String name);

	FunctionInfo getFunction(String functionName);

	TypeInformation getFunctionReturnType(String functionName, Iterable<TypeInformation> paramTypes);

	IFunctionExpression makeFunction(String functionName, Iterable<? extends IExpression> arguments);

	IFunctionExpression makeFunction(String functionName, Iterable<? extends IExpression> arguments,
			TypeInformation returnType);
}
