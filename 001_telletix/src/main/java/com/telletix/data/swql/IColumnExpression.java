package com.telletix.data.swql;

/**
 * A column of the select list.
 */
public interface IColumnExpression extends com.telletix.data.query.expressions.IColumnExpression {
	String getAlias();
}
