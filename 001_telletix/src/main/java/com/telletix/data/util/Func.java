package com.telletix.data.util;

/**
 * A function from one value to another.
 */
public interface Func<T, R> {
	R process(T item);
}
