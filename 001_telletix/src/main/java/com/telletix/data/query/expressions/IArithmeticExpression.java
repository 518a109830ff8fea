package com.telletix.data.query.expressions;

/**
 * Expression: an arithmetic operation.
 */
public interface IArithmeticExpression extends IExpression {
}
