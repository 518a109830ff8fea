package com.telletix.data.query;

import com.telletix.data.query.expressions.FunctionInfo;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.IFunctionExpression;

/**
 * The data providers of an endpoint and the functions they serve.
 */
public interface IDataProviderCatalog {
	Iterable<IDataProvider> getDataProviders();

	IDataProvider getDataProvider(String providerName);

	FunctionInfo getFunction(String functionName);

	IFunctionExpression makeFunction(String functionName, Iterable<? extends IExpression> arguments);
}
