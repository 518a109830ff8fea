package com.telletix.data;

/**
 * An argument error that carries an {@link ErrorCode} for the client.
 */
public class InvalidArgumentException extends ArgumentException {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public InvalidArgumentException(String message, ErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
