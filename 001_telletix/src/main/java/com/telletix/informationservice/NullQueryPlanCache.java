/*
 * Query plan cache that caches nothing: each lookup builds the plan through the callback and
 * returns its reader, and invalidation and clearing do nothing.
 */
package com.telletix.informationservice;

import com.telletix.data.addons.IQueryPlanCache;
import com.telletix.data.query.IQueryResult;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.util.Callback;

class NullQueryPlanCache implements IQueryPlanCache {

	public IQueryResultReader getQueryPlan(String query, String username, Callback<IQueryResult> buildQueryPlan) {
		return buildQueryPlan.invoke().getReader();
	}

	public void invalidateQueryPlansForUser(String username) {
	}

	public void clear() {
	}

}
