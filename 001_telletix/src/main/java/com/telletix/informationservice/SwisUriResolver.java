/*
 * Turns SwisUri values into queries against the schema. A URI names a root entity type with a key
 * filter, optionally followed by a chain of navigation properties, each with its own key filter.
 * getResolvers groups URIs of the same shape and builds one resolver per group; the same shape
 * means the same entity type, the same navigation property names and the same filter key names at
 * each navigation level. Each resolver validates every URI against the schema and keeps, for each
 * level of the representative URI, its entity type, projection prefix and filter key properties.
 * On the first resolve it builds one query that selects properties of the final entity, with one
 * OR branch per URI whose key values are bound as parameters p0, p1 and so on. The query then runs
 * through the query plan cache under a new current execution context.
 */
package com.telletix.informationservice;

import com.telletix.data.ArgumentException;
import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.IQueryPlanCache;
import com.telletix.data.addons.accesscontrol.AccessControlManager;
import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IInheritedProperty;
import com.telletix.data.entity.schemamodel.INavigationProperty;
import com.telletix.data.entity.schemamodel.IPrimaryKeyMappingElement;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.IPropertyReference;
import com.telletix.data.entity.schemamodel.IRelationship;
import com.telletix.data.query.IQueryExecutionContext;
import com.telletix.data.query.IQueryResult;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.query.engine.QueryProcessor;
import com.telletix.data.util.Callback;
import com.telletix.data.util.Enumerable;
import com.telletix.data.util.Func;
import com.telletix.data.util.Grouping;
import com.telletix.data.util.IterableUtils;
import com.telletix.data.util.Predicate;
import com.telletix.data.util.SwisUri;
import com.telletix.data.util.SwisUriFilter;
import com.telletix.data.util.SwisUriNavigation;
import com.telletix.data.util.TypeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SwisUriResolver {

	private static final Logger Log = LoggerFactory.getLogger(SwisUriResolver.class);
	
    private final IQueryPlanCache queryPlanCache;
    private final IQueryExecutionContext context;
    private final Iterable<SwisUri> uris;
    private final List<SwisUriLevelInfo> uriInfo;
    private final boolean queryKeysOnly;
    /**
     * Computed on first use by getQueriedProperties and kept for the resolver's lifetime.
     */
    private Iterable<IProperty> queriedProperties;
    /**
     * Built by the first resolve call and reused by later calls, together with queryParameters.
     */
    private String query;
    /**
     * Filled by buildQuery with one p-numbered entry per key value, and passed as the parameters
     * of every context that resolve creates.
     */
    private final Map<String, Object> queryParameters;

    public static SwisUriResolver[] getResolvers(Iterable<SwisUri> uris, boolean queryKeysOnly, IQueryPlanCache queryPlanCache, final IQueryExecutionContext context)
    {
        if (uris == null)
            throw new ArgumentNullException("uris");

        if (context == null)
            throw new ArgumentNullException("context");

        return Enumerable.fromIterable(uris)
                .groupBy(new Func<SwisUri, SwisUriWrapper>() {
                    public SwisUriWrapper process(SwisUri item) {
                        return new SwisUriWrapper(item);
                    }})
                .select(new Func<Grouping<SwisUriWrapper, SwisUri>, SwisUriResolver>() {
                    public SwisUriResolver process(Grouping<SwisUriWrapper, SwisUri> item) {
                        // The group's key wraps its first URI, whose level info then serves for
                        // every URI in the group.
                        return createFormConsistentUrisResolver(item.getKey().swisUri, item, queryKeysOnly, queryPlanCache, context);
                    }})
                .toArray(SwisUriResolver.class);
    }

    public static SwisUriResolver getResolver(SwisUri uri, boolean queryKeysOnly, IQueryPlanCache queryPlanCache, final IQueryExecutionContext context)
    {
        if (uri == null)
            throw new ArgumentNullException("uri");

        if (context == null)
            throw new ArgumentNullException("context");

        // A single URI forms its own group of one.
        return createFormConsistentUrisResolver(uri, Arrays.asList(uri), queryKeysOnly, queryPlanCache, context);
    }

    private static SwisUriResolver createFormConsistentUrisResolver(SwisUri representantUri, Iterable<SwisUri> uris, boolean queryKeysOnly, IQueryPlanCache queryPlanCache, final IQueryExecutionContext context)
    {
        // Only the representative's level info is kept; the other URIs are validated so that an
        // invalid one throws before any query is built.
        List<SwisUriLevelInfo> uriInfo = validateAndResolveUri(representantUri, context);
        for (SwisUri uri : uris)
            validateAndResolveUri(uri, context);

        return new SwisUriResolver(queryPlanCache, context, uris, uriInfo, queryKeysOnly);
    }

    private SwisUriResolver(IQueryPlanCache queryPlanCache, IQueryExecutionContext context, Iterable<SwisUri> uris, List<SwisUriLevelInfo> uriInfo, boolean queryKeysOnly)
    {
        this.queryPlanCache = queryPlanCache;
        this.context = context;
        this.uris = uris;
        this.uriInfo = uriInfo;
        this.queryKeysOnly = queryKeysOnly;

        queryParameters = new HashMap<String, Object>();
    }

    public IQueryExecutionContext getContext() {
        return context;
    }

    public IEntityType getEntityType()
    {
        // The last level is the entity that the URIs finally point to.
        return uriInfo.get(uriInfo.size() - 1).EntityType;
    }

    public Iterable<IProperty> getQueriedProperties()
    {
        if (queriedProperties == null) {
            IEntityType entity = getEntityType();

            if (queryKeysOnly) {
                queriedProperties = IterableUtils.select(entity.getAllKeys(), new Func<IPropertyReference, IProperty>() {
                    public IProperty process(IPropertyReference item) {
                        return item.getProperty();
                    }});

                // special case for key-less entities that are hosted by another entity.
                if (!IterableUtils.any(queriedProperties)) {
                    IRelationship hostRelationship = entity.getHostRelationship();
                    if (hostRelationship != null) {
                        queriedProperties = IterableUtils.select(hostRelationship.getSource().getPrimaryKeyMappings(), new Func<IPrimaryKeyMappingElement, IProperty>() {
                            public IProperty process(IPrimaryKeyMappingElement pkm) {
                                return pkm.getForeignKey().getProperty();
                            }
                        });
                        Log.warn("No key properties defined for entity {}, host relationship foreign keys used.", entity.getIdentity());
                    }
                }
            } else {

                List<IProperty> propList = new ArrayList<IProperty>();
                
                // non-navigation properties that are keys or readable through the access control resolver
                for (IProperty p : entity.getProperties(true)) {
                    // Keeps a property only if it is neither a navigation property nor an
                    // inherited copy of one, and it is either a key or granted Read by the
                    // context's access control resolver.
                    if ((!(p instanceof INavigationProperty) &&
                        (!(p instanceof IInheritedProperty) || !( ((IInheritedProperty)p).getOriginalProperty() instanceof INavigationProperty )))
                        &&
                        (p.isKey() || context.getAccessControlResolver().resolveAccess(p, EnumSet.of(AccessControlOperation.Read)).contains(AccessControlOperation.Read)))
                    {
                        propList.add(p);
                    }
                }

                queriedProperties = propList;
            }
        }

        return queriedProperties;
    }

    public IQueryResultReader resolve() {
        return resolve(false);
    }

    /**
     * When applyAccessControl is false, the query runs with FullAccess instead of the context's
     * resolver.
     */
    public IQueryResultReader resolve(boolean applyAccessControl) {
        if (query == null)
            buildQuery();

        try {
            QueryExecutionContext newContext = new QueryExecutionContext(
                context.getSchema(),
                context.getDataProviderCatalog(),
                context.getLimitationProvider(),
                context.getPrimaryIdentity(),
                applyAccessControl ? context.getAccessControlResolver() : AccessControlManager.FullAccess,
                context.getEndpointInfo(),
                context.getEndpointName(),
                queryParameters);

            final String finalQuery = query;

            // The new context stays current after return; the build callback and the cache's hit
            // path both read it through QueryExecutionContext.getCurrent().
            QueryExecutionContext.setCurrent(newContext);
            return queryPlanCache.getQueryPlan(query, context.getPrimaryIdentity().getName(), new Callback<IQueryResult>() {
                public IQueryResult invoke() {
                    return QueryProcessor.processQueryWithDeferredReaderCreation(finalQuery, QueryExecutionContext.getCurrent());
                }
            });
        } catch (SecurityException ex) {
            // Rewraps the security failure with the target entity's identity in the message,
            // keeping the original as the cause.
            throw new SecurityException(String.format("Access to %s denied.", getEntityType().getIdentity()), ex);
        }
    }

    private void buildQuery() {
        // Clearing resets the parameter numbering, since names are derived from the map's size.
        queryParameters.clear();

        StringBuilder sb = new StringBuilder(256);
        sb.append("SELECT ");

        SwisUriLevelInfo finalLevelInfo = uriInfo.get(uriInfo.size() - 1);

        {
            boolean firstTurn = true;
            for (IProperty property : getQueriedProperties()) {
                if (firstTurn) {
                    firstTurn = false;
                } else
                    sb.append(',');

                // The final level's prefix reaches through the navigation chain, so with one
                // navigation "Child" this selects e.Child.Name rather than e.Name.
                sb.append(finalLevelInfo.ProjectionPrefix);
                sb.append(property.getName());
            }

            sb.append(SystemUtils.LINE_SEPARATOR);

            // If no property was appended, the select list is empty and the query is rejected,
            // with the message depending on the mode.
            if (firstTurn) {
                String exceptionMsg = queryKeysOnly ?
                    String.format("Target entity %s does not contain any key properties.", getEntityType().getIdentity())
                    :
                    String.format("Target entity %s does not contain any properties to query or access instanceof denied.", getEntityType().getIdentity())
                ;

                throw new UnsupportedOperationException(exceptionMsg);
            }
        }

        sb.append("FROM ");
        // The FROM clause always names the representative's root entity; deeper levels are reached
        // through prefixed paths.
        sb.append(uriInfo.get(0).EntityType.getIdentity());
        sb.append(" e" + SystemUtils.LINE_SEPARATOR);

        boolean append;
        boolean firstTurn = true;

        // Trace: two URIs with root key ID and no navigation give "WHERE e.ID=@p0", then a new
        // line "   OR e.ID=@p1". A URI with a navigation Child keyed by Name gives "e.ID=@p0 AND
        // e.Child.Name=@p1" within its branch.
        for (SwisUri uri : uris){
            // Passing append as false for the root level makes each URI's first key start either
            // WHERE (first URI) or a new OR branch (later URIs).
            append = appendLevelKeyMatching(sb, uriInfo.get(0), uri.getFilter(), false, firstTurn, queryParameters);
            if (firstTurn)
                firstTurn = false;

            SwisUriNavigation nav = uri.getNavigation();

            for (int i = 1, n = uriInfo.size(); i < n; i++) {
                // Deeper levels continue the same branch with AND; nav is not null here because
                // all URIs in a group share the representative's navigation depth.
                append = appendLevelKeyMatching(sb, uriInfo.get(i), nav.getFilter(), append, firstTurn, queryParameters);

                nav = nav.getNavigation();
            }
        }

        query = sb.toString();
    }

    private static boolean appendLevelKeyMatching(StringBuilder sb, SwisUriLevelInfo uriLevelInfo, SwisUriFilter filter, boolean append, boolean firstTurn, Map<String, Object> queryParameters) {

        for (IProperty property : uriLevelInfo.KeyProperties) {
            if (append)
                sb.append(" AND ");
            else if (firstTurn)
                sb.append("WHERE ");
            else {
                sb.append(SystemUtils.LINE_SEPARATOR);
                sb.append("   OR ");
            }

            sb.append(uriLevelInfo.ProjectionPrefix);
            sb.append(property.getName());

            // The name comes from the map's size before this put, giving p0, p1 and so on, unique
            // across all URIs in the query.
            String queryParameterName = "p" + Integer.toString(queryParameters.size());

            sb.append("=@" + queryParameterName);

            // Converts the filter's value for this key to the data type named by the property's
            // type name before binding it.
            Object value = TypeHelper.changeType(filter.get(property.getName()), TypeHelper.getDataType(property.getTypeName()));

            queryParameters.put(queryParameterName, value);

            append = true;
        }

        return append;
    }

    /**
     * Builds one level info per URI level. The root gets prefix "e.", and each navigation step
     * extends the prefix with its property name and moves to that property's target entity. The
     * root must not be hosted, while every navigated level must be.
     */
    private static List<SwisUriLevelInfo> validateAndResolveUri(SwisUri uri, IQueryExecutionContext context)
    {
        IEntityType entity = context.getSchema().getEntity(uri.getEntityType());
        if (entity == null)
            throw new ArgumentException(String.format("Entity %s not found.", uri.getEntityType()));

        String projectionPrefix = "e.";
        List<SwisUriLevelInfo> uriInfo = new ArrayList<SwisUriLevelInfo>();

        uriInfo.add(new SwisUriLevelInfo(entity, projectionPrefix, validateAndResolveFilter(entity, uri.getFilter(), false)));

        SwisUriNavigation nav = uri.getNavigation();
        while (nav != null) {
            // Checks the property on the entity reached so far, which is updated below for the
            // next step.
            if (!entity.getProperties().containsKey(nav.getNavigationProperty()))
                throw new ArgumentException(String.format("Navigation property '%s' does not exist.", nav.getNavigationProperty()));

            IProperty property = entity.getProperties().get(nav.getNavigationProperty());
            if (!(property instanceof INavigationProperty))
                throw new ArgumentException(String.format("Property '%s' instanceof not navigable.", nav.getNavigationProperty()));

            INavigationProperty navProperty = (INavigationProperty) property;

            projectionPrefix = projectionPrefix + navProperty.getName() + ".";

            entity = navProperty.getTargetEntityType();

            uriInfo.add(new SwisUriLevelInfo(navProperty.getTargetEntityType(), projectionPrefix, validateAndResolveFilter(entity, nav.getFilter(), true)));

            nav = nav.getNavigation();
        }

        return uriInfo;
    }

    /**
     * Returns the key properties the filter must name exactly: all keys of the entity and its base
     * types, minus the host's foreign keys when the entity is hosted. Example: keys {HostID, Name}
     * with host foreign key HostID require a filter of exactly {Name}.
     */
    private static List<IProperty> validateAndResolveFilter(IEntityType entity, SwisUriFilter filter, boolean isHosted)
    {
        IRelationship hostRelationship = entity.getHostRelationship();
        // In the second message branch isHosted is false, so the mismatch means hostRelationship
        // is not null and can be dereferenced.
        if (isHosted != (hostRelationship != null))
            throw new ArgumentException(isHosted
                ?
                String.format("Host relationship missing for entity %s.", entity.getIdentity())
                :
                String.format("Entity %s instanceof hosted by entity %s.", entity.getIdentity(), hostRelationship.getSource().getEntityType().getIdentity()));

        Iterable<IProperty> keys = getAllKeys(entity);

        // keys inherited from the host entity are not part of the filter
        if (hostRelationship != null) {
            Iterable<IProperty> exclude = IterableUtils.select(hostRelationship.getSource().getPrimaryKeyMappings(), new Func<IPrimaryKeyMappingElement, IProperty>() {
                public IProperty process(IPrimaryKeyMappingElement pkm) {
                    return pkm.getForeignKey().getProperty();
                }});

            keys = IterableUtils.except(keys, exclude);
        }

        List<IProperty> filterKeys = IterableUtils.toList(keys);

        // Equal size plus every key present means the filter names exactly the expected keys, with
        // none missing and none extra.
        if (!(filter.size() == filterKeys.size() && filterContainsKeys(filter, filterKeys)))
            throw new ArgumentException(String.format("Invalid key properties specified for entity %s.", entity.getIdentity()));

        if (anyFilterKeysAreArrays(filterKeys)) {
            throw new ArgumentException("Array key properties are not supported.");
        }

        return filterKeys;
    }

    private static boolean filterContainsKeys(SwisUriFilter filter, List<IProperty> filterKeys) {
        for (IProperty property : filterKeys) {
            if (!filter.containsKey(property.getName()))
                return false;
        }

        return true;
    }

    private static boolean anyFilterKeysAreArrays(List<IProperty> filterKeys) {
        for (IProperty iProperty : filterKeys) {
            if (TypeHelper.getDataType(iProperty.getTypeName()).isArray())
                return true;
        }

        return false;
    }

    private static Iterable<IProperty> getAllKeys(IEntityType entity) {
        // Walks the base-type chain recursively; a null base type ends it with an empty list.
        return entity != null ? IterableUtils.union(getAllKeys(entity.getBaseType()), entity.getKeys()) : Collections.<IProperty>emptyList();
    }

    /**
     * Describes one URI level: the entity type, the path prefix used to reach it from "e", and the
     * keys its filter binds.
     */
    private static class SwisUriLevelInfo {
        public IEntityType EntityType;
        public String ProjectionPrefix;
        public Iterable<IProperty> KeyProperties;

        public SwisUriLevelInfo(IEntityType entityType, String projectionPrefix, Iterable<IProperty> keyProperties) {
            this.EntityType = entityType;
            this.ProjectionPrefix = projectionPrefix;
            this.KeyProperties = keyProperties;
        }
    }

    /**
     * Gives a SwisUri equality and hash based on its shape, not its values, so that groupBy
     * collects URIs that can share one query.
     */
    private static class SwisUriWrapper {
        private final SwisUri swisUri;

        public SwisUriWrapper(SwisUri swisUri) {
            this.swisUri = swisUri;
        }

        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (!(obj instanceof SwisUriWrapper)) return false;

            SwisUriWrapper other = (SwisUriWrapper)obj;

            if (swisUri == null && other.swisUri != null) return false;

            return equals(this, other);
        }

        /**
         * Compares the root entity type, then walks both navigation chains in step; filter values
         * are never compared.
         */
        public boolean equals(SwisUriWrapper x, SwisUriWrapper y) {
            if (x == y) return true;

            if (!x.swisUri.getEntityType().equals(y.swisUri.getEntityType()))
                return false;

            SwisUriNavigation xNav = x.swisUri.getNavigation();
            SwisUriNavigation yNav = y.swisUri.getNavigation();

            while (xNav != null && yNav != null) {

                final SwisUriNavigation tempYNav = yNav;
                if (!xNav.getNavigationProperty().equals(yNav.getNavigationProperty()))
                    return false;

                // Equal size and every key of x also present in y means both levels filter on the
                // same key names.
                if ((xNav.getFilter().size() != yNav.getFilter().size()) || 
                    !IterableUtils.all(xNav.getFilter().entrySet(), new Predicate<Map.Entry<String, String>>() {
                    public boolean evaluate(Map.Entry<String, String> item) {
                        return tempYNav.getFilter().containsKey(item.getKey());
                    }})
                   )
                    return false;

                xNav = xNav.getNavigation();
                yNav = yNav.getNavigation();
            }

            // Chains of different length differ, because only one of them runs out first.
            return xNav == null && yNav == null;
        }

        public int hashCode() {
            return hashCode(swisUri);
        }

        public int hashCode(SwisUri uri) {
            int hash = uri.getEntityType().hashCode();

            SwisUriNavigation nav = uri.getNavigation();

            while (nav != null) {
                // Only the entity type, navigation property names and filter sizes feed the hash,
                // and equals requires all of these to match, so equal wrappers hash alike.
                hash = hash * 7 ^ nav.getNavigationProperty().hashCode();
                hash = hash * 3 ^ nav.getFilter().size();

                nav = nav.getNavigation();
            }

            return hash;
        }
    }
}
