package com.telletix.data.swql;

/**
 * The select list.
 */
public interface ISelectClause {
	Iterable<IColumnExpression> getColumns();
}
