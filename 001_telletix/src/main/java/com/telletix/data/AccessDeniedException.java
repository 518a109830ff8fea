package com.telletix.data;

/**
 * Thrown when the caller is not allowed to perform an operation.
 */
public class AccessDeniedException extends SecurityException {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException(String message) {
		super(message);
	}
}
