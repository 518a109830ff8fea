package com.telletix.data;

/**
 * Thrown when an operation is not implemented.
 */
public class NotImplementedException extends UnsupportedOperationException {

	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super("The method or operation is not implemented.");
	}

	public NotImplementedException(String message) {
		super(message);
	}
}
