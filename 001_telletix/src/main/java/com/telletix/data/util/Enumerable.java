/*
 * Wraps an Iterable so calls can be chained. groupBy and select each walk the source once and
 * return a new Enumerable over a fresh list. iterator and toArray read the wrapped source as it
 * stands at the time of the call.
 */
package com.telletix.data.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chained operations over a sequence, evaluated eagerly.
 */
public class Enumerable<T> implements Iterable<T> {

	private final Iterable<T> source;

	private Enumerable(Iterable<T> source) {
		this.source = source;
	}

	/**
	 * Rejects a null source; the source is wrapped, not copied.
	 */
	public static <T> Enumerable<T> fromIterable(Iterable<T> source) {
		ArgumentCheck.notNull(source, "source");
		return new Enumerable<T>(source);
	}

	/** Groups the items by key, keeping the order in which the keys are first seen. */
	public <K> Enumerable<Grouping<K, T>> groupBy(Func<T, K> keySelector) {
		// A LinkedHashMap keeps the order in which keys are first seen, so keys a, b, a give group
		// a and then group b; a null key forms a group of its own.
		Map<K, Grouping<K, T>> groups = new LinkedHashMap<K, Grouping<K, T>>();
		for (T item : source) {
			K key = keySelector.process(item);
			Grouping<K, T> group = groups.get(key);
			if (group == null) {
				group = new Grouping<K, T>(key);
				groups.put(key, group);
			}
			group.add(item);
		}
		return new Enumerable<Grouping<K, T>>(new ArrayList<Grouping<K, T>>(groups.values()));
	}

	public <R> Enumerable<R> select(Func<T, R> selector) {
		List<R> result = new ArrayList<R>();
		for (T item : source)
			result.add(selector.process(item));
		return new Enumerable<R>(result);
	}

	@SuppressWarnings("unchecked")
	public T[] toArray(Class<T> clazz) {
		List<T> list = IterableUtils.toList(source);
		return list.toArray((T[]) Array.newInstance(clazz, list.size()));
	}

	@Override
	public Iterator<T> iterator() {
		return source.iterator();
	}
}
