/*
 * Stores a subscription's authorization as a token taken from the security context, and hands back
 * the claims saved for that token.
 */
package com.telletix.data.addons;

import com.telletix.data.addons.accesscontrol.ClaimSet;
import com.telletix.security.ServiceSecurityContext;

/**
 * Keeps the authorization of subscriptions.
 */
public interface ISubscriptionAuthorizationPersister {
	String getSubscriptionAuthorizationToken(ServiceSecurityContext serviceSecurityContext);

	ClaimSet getNotificationAuthorizationClaimSet(String authorizationToken);
}
