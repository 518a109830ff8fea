package com.telletix.data.swql;

import com.telletix.data.query.expressions.IExpression;

/**
 * A SELECT statement.
 */
public interface ISelectStatement {
	ISelectClause getSelectClause();

	IFromClause getFromClause();

	/** The WHERE condition, or null. */
	IExpression getWhere();

	/** The RETURN clause, or null. */
	IReturnClause getReturn();

	Iterable<IWithClause> getWiths();
}
