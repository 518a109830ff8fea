/*
 * Caches built query plans separately for each user, with each user's plans in a synchronized LRU
 * map that holds at most a fixed number of entries (1000 by default, or the configured maximum).
 * getQueryPlan finds or creates the caller's map under a lock on the outer map, then looks the
 * plan up by user name plus query text. On a hit it copies the limitation IDs and context items
 * recorded with the plan back into the current QueryExecutionContext before returning a reader. On
 * a miss it runs the supplied callback and stores the result only when the plan reports itself
 * cacheable. Invalidation drops one user's whole map or every map.
 */
package com.telletix.informationservice;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.IQueryPlanCache;
import com.telletix.data.addons.IQueryPlanCacheManager;
import com.telletix.data.query.IQueryExecutionContext;
import com.telletix.data.query.IQueryResult;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.util.Callback;
import com.telletix.data.util.IterableUtils;
import com.telletix.informationservice.configuration.QueryPlanCacheElement;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class QueryPlanCache implements IQueryPlanCache, IQueryPlanCacheManager {

    private static final Logger log = LoggerFactory.getLogger(QueryPlanCache.class);

    private Cache cache;

    public QueryPlanCache() {
        cache = new Cache(1000);
    }

    public QueryPlanCache(QueryPlanCacheElement configuration) {
        if (configuration == null)
            throw new ArgumentNullException("configuration");
        // The configured maximum bounds each user's map separately, not the total across users.
        cache = new Cache(configuration.getMaxQueries());
    }

    @Override
    public IQueryResultReader getQueryPlan(String query, String username, Callback<IQueryResult> buildQueryPlan) {
        return cache.getQueryPlan(query, username, buildQueryPlan);
    }

    public void invalidateQueryPlansForUser(String username) {
        cache.invalidateQueryPlansForUser(username);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    /**
     * Pairs a plan with the limitation IDs and execution-context items present when it was built,
     * so a later hit can put them back into the caller's context.
     */
    private static class CachedQueryPlan {
        public IQueryResult QueryPlan;
        public List<Integer> LimitationIDs;
        public Map<String, Object> QueryExecutionContextItems;
    }

    private static class Cache {

        private final int MaxSizePerUser;
        /**
         * A TreeMap is not thread-safe, so every access below holds the lock on this map;
         * case-insensitive ordering makes "Bob" and "bob" share one per-user cache.
         */
        private final Map<String, Map<String, Object>> cachesPerUser;

        public Cache(int maxSizePerUser) {
            this.MaxSizePerUser = maxSizePerUser;
            cachesPerUser = new TreeMap<String, Map<String, Object>>(String.CASE_INSENSITIVE_ORDER);
        }

        @SuppressWarnings("unchecked")
        public IQueryResultReader getQueryPlan(final String query, final String username, final Callback<IQueryResult> buildQueryPlan) {
            Map<String, Object> cache;
            // The lock covers only finding or creating the per-user map; gets and puts on that map
            // rely on its own synchronized wrapper.
            synchronized (cachesPerUser) {
                cache = cachesPerUser.get(username);
                if (cache == null) {
                    // LRUMap is a raw commons-collections type, hence the unchecked cast; once it
                    // holds MaxSizePerUser entries, adding another evicts the least recently used
                    // one.
                    cache = (Map<String, Object>) Collections.synchronizedMap(new LRUMap(MaxSizePerUser));
                    cachesPerUser.put(username, cache);
                }
            }

            // Example: user "bob" with query "SELECT x" gives the key "bob|SELECT x".
            String key = username + "|" + query;
            
            // The get here and the put below are separate steps, so two threads missing the same
            // key can both run the callback; the later put replaces the earlier entry.
            CachedQueryPlan cachedQueryPlan = (CachedQueryPlan)cache.get(key);
            IQueryExecutionContext queryExecutionContext = QueryExecutionContext.getCurrent();
            if (cachedQueryPlan != null) {
                log.debug("Using cached query plan.");

                // restore original limitation already included in query plan
                for (Integer item : cachedQueryPlan.LimitationIDs)
                    queryExecutionContext.getLimitationIDs().add(item);

                // restore original query parameters / query execution context items
                for (Map.Entry<String, Object> item : cachedQueryPlan.QueryExecutionContextItems.entrySet()) {
                    // Items already present in the current context win; only keys it lacks are
                    // filled from the cached plan.
                    if (!queryExecutionContext.getItems().containsKey(item.getKey()))
                        queryExecutionContext.getItems().put(item.getKey(), item.getValue());
                }

                return cachedQueryPlan.QueryPlan.getReader();
            } else {
                // The callback runs only on a miss, with the current execution context as it
                // stands.
                IQueryResult queryPlan = buildQueryPlan.invoke();
                if (queryPlan.isCacheable()) {
                    cachedQueryPlan = new CachedQueryPlan();
                    cachedQueryPlan.QueryPlan = queryPlan;
                    // Limitation IDs are read after the callback has run, so they reflect the
                    // context as the build left it.
                    cachedQueryPlan.LimitationIDs = IterableUtils.toList(queryExecutionContext.getLimitationIDs());
                    cachedQueryPlan.QueryExecutionContextItems = queryExecutionContext.getItems();
                    cache.put(key, cachedQueryPlan);
                }

                return queryPlan.getReader();
            }
        }

        public void invalidateQueryPlansForUser(String username) {
            log.info("Clearing cache for {}", username);

            synchronized (cachesPerUser) {
                // Drops every cached plan for this user, matching the name case-insensitively; a
                // later call starts a new, empty map.
                cachesPerUser.remove(username);
            }
        }

        public void clear() {
            log.info("Clearing cache for all users");

            synchronized (cachesPerUser) {
                cachesPerUser.clear();
            }
        }
    }
}
