/*
 * Static helper that wraps the given field metadata in a new Toople row.
 */
package com.telletix.data.query;

/**
 * Makes {@link Toople}s.
 */
public class ToopleFactory implements IToopleFactory {

	public static IToople makeToople(FieldMetadata[] fields) {
		return new Toople(fields);
	}
}
