package com.telletix.data.query;

import com.telletix.data.swql.IQueryExpr;

/**
 * Reads the rows of a query result.
 */
public interface IQueryResultReader {
	void beginEnumeration();

	boolean moveNext();

	void close();

	int getFieldCount();

	String getName(int i);

	Class<?> getFieldType(int i);

	Object get(int i);

	Object get(String name);

	IQueryExpr getQuery();
}
