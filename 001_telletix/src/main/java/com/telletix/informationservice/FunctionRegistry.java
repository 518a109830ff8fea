/*
 * Keeps function definitions in three case-insensitive tiers: built-ins copied at construction, a
 * global name map that keeps the first registration of each name, and one map per provider. Lookup
 * by name checks built-ins first and then the global map, while lookup by provider checks only
 * that provider's map. makeFunction resolves the function by name, derives the return type from
 * the argument types when none is given, and builds the expression through FunctionInfo.create.
 * Custom functions are then passed through the expression factory's makeCustomFunction.
 */
package com.telletix.informationservice;

import com.telletix.data.ArgumentException;
import com.telletix.data.ArgumentNullException;
import com.telletix.data.query.IDataProvider;
import com.telletix.data.query.expressions.FunctionExpressionType;
import com.telletix.data.query.expressions.FunctionInfo;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.IExpressionFactory;
import com.telletix.data.query.expressions.IFunctionExpression;
import com.telletix.data.query.expressions.IFunctionRegistry;
import com.telletix.data.util.Func;
import com.telletix.data.util.IterableUtils;
import com.telletix.data.util.TypeInformation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FunctionRegistry implements IFunctionRegistry
{
	/**
	 * Provider keys use the provider's own equals and hashCode, while function names inside each
	 * map ignore case.
	 */
	private final Map<IDataProvider, Map<String, FunctionInfo>> providerToFunctions =
	        new HashMap<IDataProvider, Map<String, FunctionInfo>>();

	/**
	 * Holds the first definition registered under each name, whichever provider supplied it.
	 */
	private final Map<String, FunctionInfo> functionMap = new TreeMap<String, FunctionInfo>(
	        String.CASE_INSENSITIVE_ORDER);
	private final Map<String, FunctionInfo> internalFunctions;
	private final IExpressionFactory expressionFactory;

	public FunctionRegistry(final Map<String, FunctionInfo> internalFunctions,
	        final IExpressionFactory expressionFactory)
	{
		if (internalFunctions == null)
		{
			throw new ArgumentNullException("internalFunctions");
		}

		if (expressionFactory == null)
		{
			throw new ArgumentNullException("expressionFactory");
		}

		this.expressionFactory = expressionFactory;

		// The built-ins are copied into a new case-insensitive map, so later changes to the
		// caller's map are not seen here.
		this.internalFunctions = new TreeMap<String, FunctionInfo>(String.CASE_INSENSITIVE_ORDER);
		this.internalFunctions.putAll(internalFunctions);
	}

	@Override
	public void registerFunctions(final IDataProvider provider,
	                              final Iterable<? extends FunctionInfo> functions)
	{
		Map<String, FunctionInfo> dict = getProviderDictionary(provider);

		for (FunctionInfo functionInfo : functions)
		{
			registerFunction(functionInfo, dict);
		}
	}

	@Override
	public void registerFunction(final IDataProvider provider, final FunctionInfo function)
	{
		Map<String, FunctionInfo> dict = getProviderDictionary(provider);
		registerFunction(function, dict);
	}

	private void registerFunction(final FunctionInfo functionInfo,
	                              final Map<String, FunctionInfo> dict)
	{
		// For example, if P1 registers "avg" and P2 then registers "AVG", getFunction("avg")
		// returns P1's definition. getFunction(P2, "avg") still returns P2's definition, and P2's
		// own map keeps its latest registration.
		dict.put(functionInfo.getName(), functionInfo);

		// don't destroy functions already registered
		if (!functionMap.containsKey(functionInfo.getName()))
			functionMap.put(functionInfo.getName(), functionInfo);
	}

	/**
	 * Creates the provider's map on first use, so registering never fails for a provider it has
	 * not seen yet.
	 */
	private Map<String, FunctionInfo> getProviderDictionary(final IDataProvider provider)
	{
		Map<String, FunctionInfo> dict = providerToFunctions.get(provider);
		if (dict == null)
		{
			dict = new TreeMap<String, FunctionInfo>(String.CASE_INSENSITIVE_ORDER);
			providerToFunctions.put(provider, dict);
		}
		return dict;
	}

	@Override
	public FunctionInfo getFunction(final IDataProvider provider, final String name)
	{
		// A null provider throws. A provider with no registrations returns null.
		if (provider == null)
		{
			throw new ArgumentNullException("provider");
		}

		final Map<String, FunctionInfo> functions = providerToFunctions.get(provider);

		if (functions == null)
			return null;

		return functions.get(name);
	}

	@Override
	public TypeInformation getFunctionReturnType(final String functionName,
	                                             final Iterable<TypeInformation> paramTypes)
	{
		// Throws ArgumentException for an unknown name instead of returning null.
		FunctionInfo functionInfo = getFunction(functionName);
		if (functionInfo == null)
		{
			throw new ArgumentException(String.format("Function %s not found", functionName));
		}

		return functionInfo.getReturnType(paramTypes);
	}

	@Override
	public IFunctionExpression makeFunction(final String functionName,
	                                        final Iterable<? extends IExpression> arguments)
	{
		// The arguments are turned into a list because they are read twice: once to collect their
		// types and once to build the expression.
		List<? extends IExpression> argList = IterableUtils.toList(arguments);

		TypeInformation returnType = getFunctionReturnType(functionName,
		                                                   IterableUtils.select(argList,
		                                                                        new Func<IExpression, TypeInformation>()
		                                                                        {
			                                                                        @Override
			                                                                        public TypeInformation process(final IExpression item)
			                                                                        {
				                                                                        return item.getType();
			                                                                        }
		                                                                        }));
		return makeFunction(functionName, argList, returnType);
	}

	@Override
	public IFunctionExpression makeFunction(final String functionName,
	                                        final Iterable<? extends IExpression> arguments,
	                                        final TypeInformation returnType)
	{
		// A missing function throws UnsupportedOperationException here. Through the two-argument
		// overload, the ArgumentException from getFunctionReturnType comes first.
		FunctionInfo functionInfo = getFunction(functionName);
		if (functionInfo == null)
		{
			throw new UnsupportedOperationException(String.format("function %s is not supported",
			                                                      functionName));
		}

		IFunctionExpression func = functionInfo.create(expressionFactory, arguments, returnType);

		// Only expressions of type Custom go through the factory's extra step. All others are
		// returned as created.
		if (func.getFunctionType() == FunctionExpressionType.Custom)
		{
			func = expressionFactory.makeCustomFunction(func);
		}

		return func;
	}

	@Override
	public FunctionInfo getFunction(String functionName)
	{
		// handle special case functions included with information service that don't
		// come from dataproviders first
		FunctionInfo funcInfo = internalFunctions.get(functionName);

		// A built-in function shadows any provider function with the same name, whatever its case.
		if (funcInfo != null)
			return funcInfo;

		return functionMap.get(functionName);
	}
}
