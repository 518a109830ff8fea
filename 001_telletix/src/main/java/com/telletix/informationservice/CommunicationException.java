package com.telletix.informationservice;

/**
 * Thrown when a remote endpoint cannot be reached or refuses a call.
 */
public class CommunicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CommunicationException(String message) {
		super(message);
	}

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
