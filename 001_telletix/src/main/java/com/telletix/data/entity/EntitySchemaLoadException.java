package com.telletix.data.entity;

/**
 * Thrown when no usable schema could be loaded.
 */
public class EntitySchemaLoadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EntitySchemaLoadException(String message) {
		super(message);
	}
}
