package com.telletix.data.query.expressions;

/**
 * Expression: a text search expression.
 */
public interface ITextExpression extends IExpression {
}
