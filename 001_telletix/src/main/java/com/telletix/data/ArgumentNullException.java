/*
 * Exception for a required argument that is null, with the parameter name at the end of its
 * message.
 */
package com.telletix.data;

/**
 * Thrown when a required argument is null.
 */
public class ArgumentNullException extends ArgumentException {

	private static final long serialVersionUID = 1L;

	public ArgumentNullException(String paramName) {
		super(String.format("Value cannot be null. Parameter name: %s", paramName));
	}

	public ArgumentNullException(String paramName, String message) {
		// The given message replaces the default text, e.g. ("id", "Bad.") gives "Bad. Parameter
		// name: id".
		super(String.format("%s Parameter name: %s", message, paramName));
	}
}
