/*
 * Unchecked exception that carries a message together with the underlying cause of an application
 * failure.
 */
package com.telletix.informationservice;

/**
 * An error of the application.
 */
public class ApplicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
