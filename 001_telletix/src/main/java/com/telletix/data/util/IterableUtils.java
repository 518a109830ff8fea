/*
 * Static helpers that treat any Iterable as a sequence. Each method walks its input at most once,
 * and the methods that return sequences build new lists or sets rather than views.
 */
package com.telletix.data.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Operations over {@link Iterable}s.
 */
public final class IterableUtils {

	private IterableUtils() {
	}

	@SuppressWarnings("rawtypes")
	public static Iterable empty() {
		return Collections.emptyList();
	}

	public static <T> boolean any(Iterable<T> items) {
		// A null sequence counts as having no items.
		return items != null && items.iterator().hasNext();
	}

	public static <T> boolean any(Iterable<T> items, Func<? super T, Boolean> condition) {
		for (T item : items) {
			// A null result from the condition counts as false.
			if (Boolean.TRUE.equals(condition.process(item)))
				return true;
		}
		return false;
	}

	public static <T> boolean all(Iterable<T> items, Predicate<? super T> condition) {
		for (T item : items) {
			if (!condition.evaluate(item))
				return false;
		}
		// An empty sequence satisfies every condition.
		return true;
	}

	public static <T> T first(Iterable<T> items) {
		for (T item : items)
			return item;
		throw new NoSuchElementException("The sequence contains no elements");
	}

	public static <T> T firstOrDefault(Iterable<T> items, Predicate<? super T> condition) {
		for (T item : items) {
			if (condition.evaluate(item))
				return item;
		}
		// Returns null when nothing matches, which cannot be told apart from a matching null item.
		return null;
	}

	public static <T, R> Iterable<R> select(Iterable<T> items, Func<? super T, R> selector) {
		List<R> result = new ArrayList<R>();
		for (T item : items)
			result.add(selector.process(item));
		return result;
	}

	public static <T> List<T> toList(Iterable<T> items) {
		// A Collection is copied in one step through the ArrayList constructor, and any other
		// iterable is copied item by item.
		if (items instanceof Collection)
			return new ArrayList<T>((Collection<T>) items);
		List<T> result = new ArrayList<T>();
		for (T item : items)
			result.add(item);
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Iterable<? extends T> items, Class<T> clazz) {
		List<? extends T> list = toList(items);
		return list.toArray((T[]) Array.newInstance(clazz, list.size()));
	}

	/** Items of both sequences, without duplicates, in order. */
	public static <T> Iterable<T> union(Iterable<? extends T> first, Iterable<? extends T> second) {
		// Duplicates are dropped by equals and each first occurrence keeps its place, so [1,2,2]
		// and [2,3] give [1,2,3].
		Set<T> result = new LinkedHashSet<T>();
		for (T item : first)
			result.add(item);
		for (T item : second)
			result.add(item);
		return result;
	}

	/** Items of the first sequence that are not in the second, without duplicates. */
	public static <T> Iterable<T> except(Iterable<T> items, Iterable<? extends T> excluded) {
		// Collects the distinct items of the first sequence, then removes each excluded one, so
		// [1,2,1,3] except [1] gives [2,3].
		Set<T> result = new LinkedHashSet<T>();
		for (T item : items)
			result.add(item);
		for (T item : excluded)
			result.remove(item);
		return result;
	}
}
