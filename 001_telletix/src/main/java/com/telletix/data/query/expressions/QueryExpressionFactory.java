package com.telletix.data.query.expressions;

import com.telletix.data.util.TypeInformation;

import org.springframework.stereotype.Component;

/**
 * Makes the expression nodes of the query engine.
 */
@Component
public class QueryExpressionFactory implements IExpressionFactory {

	@Override
	public IExpression makeScalarExpression(Object value, TypeInformation type) {
		throw new UnsupportedOperationException("see issue: SWQL query engine");
	}

	@Override
	public IExpression makeScalarExpression(String value, TypeInformation type) {
		throw new UnsupportedOperationException("see issue: SWQL query engine");
	}

	@Override
	public IFunctionExpression makeCustomFunction(IFunctionExpression function) {
		throw new UnsupportedOperationException("see issue: SWQL query engine");
	}

	public ILogicalExpression makeLogicalExpression(LogicalConnector connector, IExpression left, IExpression right) {
		throw new UnsupportedOperationException("see issue: SWQL query engine");
	}
}
