package com.telletix.data.query.expressions;

/**
 * Expression: a WHEN clause of a CASE expression.
 */
public interface IWhenClause extends IExpression {
}
