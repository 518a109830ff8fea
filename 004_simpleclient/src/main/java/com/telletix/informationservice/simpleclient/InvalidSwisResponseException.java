package com.telletix.informationservice.simpleclient;

/**
 * a SWIS response does not meet the expectations of the simple SWIS client
 *
 * @see Swis
 */

public class InvalidSwisResponseException extends RuntimeException {
	/**
	 * Unchecked; thrown when a call returns status 200 but the body lacks the shape the client
	 * reads, such as a results array.
	 */
	private static final long serialVersionUID = 8770815871638279064L;

	public InvalidSwisResponseException() {
    }

    public InvalidSwisResponseException(String message) {
        super(message);
    }

    public InvalidSwisResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
