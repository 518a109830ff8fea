package com.telletix.data.query.expressions;

/**
 * Expression: a CASE operand WHEN expression.
 */
public interface ISimpleCaseExpression extends IExpression {
}
