/*
 * Looks up the Uri of one entity instance given its entity type and key values. It builds a query
 * text selecting e.Uri from the entity, with one equality per key property bound to a parameter of
 * the same name. It runs that query through the query plan cache under a temporary execution
 * context that has full access and uses the key map as its parameters. It returns the first row's
 * Uri, or null when there is no row. The thread's current context is swapped for the temporary one
 * and restored afterwards, even when the query throws.
 */
package com.telletix.informationservice;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.IQueryPlanCache;
import com.telletix.data.addons.accesscontrol.AccessControlManager;
import com.telletix.data.query.IQueryExecutionContext;
import com.telletix.data.query.IQueryResult;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.query.engine.QueryProcessor;
import com.telletix.data.util.Callback;

import java.util.Map;

import org.apache.commons.lang.SystemUtils;

class SwisUriComposer {

    public static String getUri(String entityType, final Map<String, Object> keyProperties, IQueryPlanCache queryPlanCache, final IQueryExecutionContext context) {

        if (entityType == null)
            throw new ArgumentNullException("entityType");

        if (keyProperties == null)
            throw new ArgumentNullException("keyProperties");

        if (queryPlanCache == null)
            throw new ArgumentNullException("queryPlanCache");

        if (context == null)
            throw new ArgumentNullException("context");

        StringBuilder query = new StringBuilder(256);
        // Example: entity type "X.Node" with keys {NodeID=5} gives "SELECT e.Uri", "FROM X.Node
        // e", "WHERE e.NodeID=@NodeID" on separate lines, and NodeID=5 is supplied as a parameter.
        query.append("SELECT e.Uri" + SystemUtils.LINE_SEPARATOR);
        query.append("FROM ");
        query.append(entityType);
        query.append(" e" + SystemUtils.LINE_SEPARATOR);

        // With an empty key map no WHERE clause is added, and the first row of the whole entity
        // set is used.
        if (keyProperties.size() > 0) {
            query.append("WHERE ");
            
            boolean firstTurn = true;
            for (Map.Entry<String, Object> keyValuePair : keyProperties.entrySet()) {
                if (!firstTurn)
                    query.append(" AND ");
                else
                    firstTurn = false;

                // Key names go into the text verbatim and double as parameter names, so they must
                // match the keys of the map passed as parameters below.
                query.append("e.");
                query.append(keyValuePair.getKey());
                query.append("=@");
                query.append(keyValuePair.getKey());
            }
        }

        String uri = null;

        IQueryExecutionContext originalContext = QueryExecutionContext.getCurrent();
        try {
            // ignore security...

            IQueryExecutionContext localContext = new QueryExecutionContext(
                    context.getSchema(),
                    context.getDataProviderCatalog(),
                    context.getLimitationProvider(),
                    context.getPrimaryIdentity(),
                    AccessControlManager.FullAccess,
                    context.getEndpointInfo(),
                    context.getEndpointName(),
                    keyProperties);
    
            // The cache's hit path and the query processor both work on the current context, so
            // the local one must be current before the query runs.
            QueryExecutionContext.setCurrent(localContext);
            IQueryResultReader reader = ExecuteQuery(query.toString(), queryPlanCache, localContext);
            try {
                reader.beginEnumeration();
                // Only the first row's first column is read and cast to String; extra rows are
                // ignored.
                uri = (reader.moveNext() ? (String)reader.get(0) : null);
            } finally {
                reader.close();
            }
        } finally {
            // Restores the caller's context whether the query succeeded or threw.
            QueryExecutionContext.setCurrent(originalContext);
        }

        return uri;
     }

    private static IQueryResultReader ExecuteQuery(final String query, IQueryPlanCache queryPlanCache, final IQueryExecutionContext context) {
        // Plans are cached per identity name, and the text contains key names but not key values,
        // so later lookups with the same key set reuse the plan with new parameters.
        return queryPlanCache.getQueryPlan(query, context.getPrimaryIdentity().getName(), new Callback<IQueryResult>() {
            @Override
            public IQueryResult invoke() {
                return QueryProcessor.processQueryWithDeferredReaderCreation(query, context);
            }});
    }
}
