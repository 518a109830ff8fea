package com.telletix.data.query;

/**
 * The value of a column that holds no value.
 */
public final class DBNull {

	public static final DBNull Value = new DBNull();

	private DBNull() {
	}

	@Override
	public String toString() {
		return "";
	}
}
