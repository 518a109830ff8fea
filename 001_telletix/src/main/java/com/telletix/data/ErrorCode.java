package com.telletix.data;

/**
 * Error codes reported to clients together with the error message.
 */
public enum ErrorCode {
	None(0),
	InvalidArguments(1),
	ConflictsWithExistingSubscription(2);

	private final int value;

	ErrorCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
