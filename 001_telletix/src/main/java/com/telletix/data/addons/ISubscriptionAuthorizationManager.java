/*
 * Maps a caller's security context to an authorization token, and a token to the resolver that
 * filters what a subscription's notifications may carry.
 */
package com.telletix.data.addons;

import com.telletix.data.query.IAccessControlResolver;
import com.telletix.security.ServiceSecurityContext;

/**
 * Decides what the notifications of a subscription may carry.
 */
public interface ISubscriptionAuthorizationManager {
	String getSubscriptionAuthorizationToken(ServiceSecurityContext serviceSecurityContext);

	IAccessControlResolver getNotificationAccessControlResolver(String authorizationToken);

	/**
	 * Drops the cached state of one token; the overload without arguments drops all of it.
	 */
	void invalidateCache(String authorizationToken);

	void invalidateCache();
}
