package com.telletix.data.util;

/**
 * An action taking one argument.
 */
public interface Action<T> {
	void invoke(T item);
}
