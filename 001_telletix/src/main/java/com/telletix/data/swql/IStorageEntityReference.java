package com.telletix.data.swql;

/**
 * The storage entity a provider is asked to scan.
 */
public interface IStorageEntityReference {
	/** Name of the storage entity, e.g. System.Subscription. */
	String getIdentity();
}
