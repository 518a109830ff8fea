package com.telletix.data.query.expressions;

/**
 * Expression: the NULL literal.
 */
public interface INullExpression extends IExpression {
}
