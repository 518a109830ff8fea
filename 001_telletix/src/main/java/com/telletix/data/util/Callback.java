package com.telletix.data.util;

/**
 * A call that supplies a value.
 */
public interface Callback<T> {
	T invoke();
}
