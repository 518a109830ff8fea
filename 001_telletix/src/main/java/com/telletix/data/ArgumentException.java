package com.telletix.data;

/**
 * Thrown when an argument passed to a method is not valid.
 */
public class ArgumentException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public ArgumentException(String message) {
		super(message);
	}

	public ArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
