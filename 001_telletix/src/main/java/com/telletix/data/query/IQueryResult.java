package com.telletix.data.query;

/**
 * A query plan that makes readers.
 */
public interface IQueryResult {
	boolean isCacheable();

	IQueryResultReader getReader();
}
