package com.telletix.data.entity.schemamodel;

/**
 * Operations that access control grants or denies.
 */
public enum AccessControlOperation {
	Create,
	Read,
	Update,
	Delete,
	Invoke
}
