/*
 * Holds one key and its items in insertion order. add is package-private, and groupBy in this
 * package fills each group as it scans.
 */
package com.telletix.data.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Items that share a key.
 */
public class Grouping<K, T> implements Iterable<T> {

	private final K key;
	private final List<T> items = new ArrayList<T>();

	public Grouping(K key) {
		this.key = key;
	}

	public K getKey() {
		return key;
	}

	void add(T item) {
		items.add(item);
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
