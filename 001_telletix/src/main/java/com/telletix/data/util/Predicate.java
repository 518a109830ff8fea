package com.telletix.data.util;

/**
 * A condition on a value.
 */
public interface Predicate<T> {
	boolean evaluate(T item);
}
