package com.telletix.data.entity;

/**
 * Thrown when a query cannot be answered.
 */
public class EntityQueryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EntityQueryException(String message) {
		super(message);
	}
}
