/*
 * Spring component that creates the engine's expression nodes. Logical, arithmetic, parameter and
 * list nodes have package-private constructors, so other packages build them here.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.util.TypeHelper;
import com.telletix.data.util.TypeInformation;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Makes the expression nodes of the query engine.
 */
@Component
public class QueryExpressionFactory implements IExpressionFactory {

	@Override
	public IExpression makeScalarExpression(Object value, TypeInformation type) {
		return new ScalarExpression<Object>(value, type);
	}

	/** A constant of the given type from its text. */
	@Override
	public IExpression makeScalarExpression(String value, TypeInformation type) {
		// The text is converted once, when the node is built, to the Java class of the given type.
		return new ScalarExpression<Object>(TypeHelper.changeType(value, type.getClrType()), type);
	}

	/** Custom functions evaluate themselves. */
	@Override
	public IFunctionExpression makeCustomFunction(IFunctionExpression function) {
		return function;
	}

	public ILogicalExpression makeLogicalExpression(LogicalConnector connector, IExpression left, IExpression right) {
		return new LogicalExpression(connector, left, right);
	}

	public IComparisonExpression makeComparisonExpression(ComparisonKind operator, IExpression left, IExpression right) {
		return new ComparisonExpression(operator, left, right);
	}

	public IUnaryExpression makeUnaryExpression(UnaryOperator operator, IExpression operand) {
		return new UnaryExpression(operator, operand);
	}

	/** operator: one of + - * / % */
	public IArithmeticExpression makeArithmeticExpression(String operator, IExpression left, IExpression right) {
		return new ArithmeticExpression(operator, left, right);
	}

	public IParameterExpression makeParameterExpression(String name) {
		// Only the name is kept; the value is looked up at evaluation time.
		return new ParameterExpression(name);
	}

	public IExpressionListExpression makeExpressionListExpression(List<IExpression> expressions) {
		// The list is kept as given, so later changes to it show in the node.
		return new ExpressionListExpression(expressions);
	}
}
