package com.telletix.data.addons;

import com.telletix.data.query.IQueryResult;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.util.Callback;

/**
 * Keeps query plans per user and query text.
 */
public interface IQueryPlanCache {
	IQueryResultReader getQueryPlan(String query, String username, Callback<IQueryResult> buildQueryPlan);

	void clear();
}
