/*
 * Immutable pair of a system identifier and a flag saying whether the provider's system is local.
 */
package com.telletix.data.addons;

/**
 * The system a data provider serves.
 */
public class DataProviderInfo {

	private final String systemIdentifier;
	private final boolean isLocal;

	public DataProviderInfo(String systemIdentifier, boolean isLocal) {
		this.systemIdentifier = systemIdentifier;
		this.isLocal = isLocal;
	}

	public String getSystemIdentifier() {
		return systemIdentifier;
	}

	public boolean isLocal() {
		return isLocal;
	}
}
