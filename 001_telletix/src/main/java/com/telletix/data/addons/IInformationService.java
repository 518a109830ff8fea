/*
 * Calls an endpoint makes back into the information service: queries with named parameters, verb
 * invocation, and creating and deleting instances.
 */
package com.telletix.data.addons;

import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.verb.IVerbCache;

import java.util.Map;

/**
 * The information service as its endpoints call it.
 */
public interface IInformationService {
	IQueryResultReader query(String query, Map<String, Object> parameters);

	/**
	 * Verb failures pass through as any Throwable, so callers must handle checked exceptions as
	 * well.
	 */
	Object invoke(String entity, String verb, Object... parameters) throws Throwable;

	IVerbCache getVerbs();

	String create(String entityType, Map<String, Object> properties) throws Throwable;

	void delete(String uri) throws Throwable;
}
