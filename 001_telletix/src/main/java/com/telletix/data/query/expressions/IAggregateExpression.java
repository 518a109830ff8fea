package com.telletix.data.query.expressions;

/**
 * Expression: an aggregate function call.
 */
public interface IAggregateExpression extends IExpression {
}
