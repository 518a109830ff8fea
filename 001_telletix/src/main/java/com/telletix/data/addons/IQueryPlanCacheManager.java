package com.telletix.data.addons;

/**
 * Drops cached query plans.
 */
public interface IQueryPlanCacheManager {
	void invalidateQueryPlansForUser(String username);
}
