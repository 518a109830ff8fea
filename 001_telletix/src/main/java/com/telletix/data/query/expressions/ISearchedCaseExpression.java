package com.telletix.data.query.expressions;

/**
 * Expression: a CASE WHEN expression.
 */
public interface ISearchedCaseExpression extends IExpression {
}
