package com.telletix.data.query.expressions;

/**
 * Expression: a field of a row.
 */
public interface IFieldExpression extends IExpression {
}
