package com.telletix.data.entity.schemamodel;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Schema elements by name, case insensitive, in the order they were added.
 */
public class SchemaElementLookup<T> implements ISchemaElementLookup<T> {

	private final Map<String, T> elements = new LinkedHashMap<String, T>();

	/** Adds the element; false when one of that name exists already. */
	public boolean add(String name, T element) {
		return elements.putIfAbsent(name.toLowerCase(Locale.ROOT), element) == null;
	}

	public T remove(String name) {
		return elements.remove(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public boolean containsKey(String name) {
		return get(name) != null;
	}

	@Override
	public T get(String name) {
		return name == null ? null : elements.get(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public Collection<T> values() {
		return Collections.unmodifiableCollection(elements.values());
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public Iterator<T> iterator() {
		return values().iterator();
	}
}
