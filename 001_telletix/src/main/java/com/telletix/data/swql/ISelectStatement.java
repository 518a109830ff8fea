package com.telletix.data.swql;

/**
 * A SELECT statement.
 */
public interface ISelectStatement {
	ISelectClause getSelectClause();

	IFromClause getFromClause();

	/** The RETURN clause, or null. */
	IReturnClause getReturn();

	Iterable<IWithClause> getWiths();
}
