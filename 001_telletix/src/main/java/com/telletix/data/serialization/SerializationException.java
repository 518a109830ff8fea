package com.telletix.data.serialization;

/**
 * Thrown when data cannot be serialized or deserialized.
 */
public class SerializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SerializationException(Throwable cause) {
		super(cause);
	}
}
