/*
 * Immutable value holding a system's identifier and a flag telling whether that system is the
 * local one; neither is validated.
 */
package com.telletix.informationservice.system;

/**
 * A system whose data the information service serves.
 */
public class SystemIdentifier {

	private final String identifier;
	private final boolean isLocal;

	public SystemIdentifier(String identifier, boolean isLocal) {
		this.identifier = identifier;
		this.isLocal = isLocal;
	}

	public String getIdentifier() {
		return identifier;
	}

	public boolean isLocal() {
		return isLocal;
	}
}
