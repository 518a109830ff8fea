/*
 * Throws ArgumentNullException, carrying the parameter name, when a required argument is null, and
 * otherwise returns without effect.
 */
package com.telletix.data.util;

import com.telletix.data.ArgumentNullException;

/**
 * Argument checks.
 */
public final class ArgumentCheck {

	private ArgumentCheck() {
	}

	public static void notNull(Object value, String paramName) {
		if (value == null)
			throw new ArgumentNullException(paramName);
	}
}
