/*
 * Supplies subscription authorization tokens and notification access-control resolvers by
 * delegating to an optional persister, caching the resolver built for each token. A resolver
 * lookup holds one lock across the cache check, the persister call and the cache insert, so each
 * non-null token is resolved once until invalidated. The two invalidation methods remove one entry
 * or clear all under the same lock.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.ISubscriptionAuthorizationManager;
import com.telletix.data.addons.ISubscriptionAuthorizationPersister;
import com.telletix.data.addons.accesscontrol.AccessControlManager;
import com.telletix.data.addons.accesscontrol.ClaimSet;
import com.telletix.data.query.IAccessControlResolver;
import com.telletix.security.ServiceSecurityContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SubscriptionAuthorizationManager implements ISubscriptionAuthorizationManager {

	private final ISubscriptionAuthorizationPersister subscriptionAuthorizationPersister;
	/**
	 * Keyed by authorization token; a null token skips the cache check, so it is resolved again on
	 * every call.
	 */
	private final Map<String, IAccessControlResolver> cache = new HashMap<String, IAccessControlResolver>();
	private final Lock sync = new ReentrantLock();

	public SubscriptionAuthorizationManager(ISubscriptionAuthorizationPersister subscriptionAuthorizationPersister)
	{
		this.subscriptionAuthorizationPersister = subscriptionAuthorizationPersister;
	}

	@Override
	public String getSubscriptionAuthorizationToken(ServiceSecurityContext serviceSecurityContext) {
		// With no persister there is nothing to ask, so null is returned.
		return this.subscriptionAuthorizationPersister!=null?this.subscriptionAuthorizationPersister.getSubscriptionAuthorizationToken(serviceSecurityContext):null;
	}

	@Override
	public IAccessControlResolver getNotificationAccessControlResolver(String authorizationToken)
	{
		IAccessControlResolver accessControlResolver = null;
		this.sync.lock();
		try
		{
			if (authorizationToken!=null && cache.containsKey(authorizationToken))
			{
				accessControlResolver = cache.get(authorizationToken);
				return accessControlResolver;
			}
			ClaimSet claimSet = this.subscriptionAuthorizationPersister != null ? this.subscriptionAuthorizationPersister
					.getNotificationAuthorizationClaimSet(authorizationToken) : null;
					// A missing persister or claim set yields AccessControlManager.Null rather
					// than null; that result is cached too, so the token keeps it until
					// invalidateCache runs.
					accessControlResolver = claimSet!=null?AccessControlManager.fromClaims(claimSet):AccessControlManager.Null;
					cache.put(authorizationToken, accessControlResolver);
				}
		finally
		{
			sync.unlock();
		}

		return accessControlResolver;
	}

	@Override
	public void invalidateCache(String authorizationToken) {
		// Unlike the lookup, removal rejects a null token.
		if(authorizationToken==null)
			throw new ArgumentNullException("authorizationToken");
		this.sync.lock();
		try {
			cache.remove(authorizationToken);
		} finally {
			sync.unlock();
		}

	}

	@Override
	public void invalidateCache() {
		this.sync.lock();
		try {
			cache.clear();
		} finally {
			sync.unlock();
		}

	}

}
