/*
 * Visitor over expression nodes: each node's accept calls the visit overload for its own interface
 * and returns a T. Adding a node kind means adding an overload here and implementing it in every
 * visitor.
 */
package com.telletix.data.query.expressions;

/**
 * Visits the nodes of an expression tree.
 */
public interface IQueryExpressionVisitorOfT<T> {
	T visit(ILogicalExpression expr);

	T visit(IComparisonExpression expr);

	T visit(IUnaryExpression expr);

	T visit(IArithmeticExpression expr);

	T visit(IFunctionExpression expr);

	T visit(IColumnExpression expr);

	T visit(IExpression expr);

	T visit(IIsAExpression expr);

	T visit(INullExpression expr);

	<SType> T visit(IScalarExpression<SType> expr);

	T visit(ITextExpression expr);

	T visit(IAggregateExpression expr);

	T visit(IExpressionListExpression expr);

	T visit(IParameterExpression expr);

	T visit(ISearchedCaseExpression expr);

	T visit(ISimpleCaseExpression expr);

	T visit(IWhenClause expr);

	T visit(IFieldExpression expr);
}
