package com.telletix.data;

/**
 * Thrown when a call is not valid for the current state of the object.
 */
public class InvalidOperationException extends IllegalStateException {

	private static final long serialVersionUID = 1L;

	public InvalidOperationException(String message) {
		super(message);
	}
}
