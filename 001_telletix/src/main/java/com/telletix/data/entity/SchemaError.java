package com.telletix.data.entity;

/**
 * A problem found while loading or resolving a schema.
 */
public class SchemaError {

	public enum Severity {
		Error,
		Warning
	}

	private final Severity severity;
	private final String message;

	public SchemaError(Severity severity, String message) {
		this.severity = severity;
		this.message = message;
	}

	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}
}
