package com.telletix.data.entity.schemamodel;

import java.util.Collection;

/**
 * Schema elements looked up by name (case insensitive), iterated in declaration order.
 */
public interface ISchemaElementLookup<T> extends Iterable<T> {
	boolean containsKey(String name);

	T get(String name);

	Collection<T> values();

	int size();
}
