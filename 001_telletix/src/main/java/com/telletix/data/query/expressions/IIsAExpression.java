package com.telletix.data.query.expressions;

/**
 * Expression: an IsA test of an entity type.
 */
public interface IIsAExpression extends IExpression {
}
