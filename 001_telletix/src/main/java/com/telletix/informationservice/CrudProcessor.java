/*
 * Creates, reads, updates and deletes entity instances by turning entity properties into the
 * storage columns of mapping fragments and calling the data provider registered for each storage.
 * The public static entry points reject null arguments and build a processor bound to the service
 * host. Operations addressed by URI first get a SwisUriResolver that runs a query for the matching
 * instances, and the bulk variants accept at most one resolver. Each internal operation checks
 * access control, keeps only the fragments whose storage is not defined by a query (at most one
 * may remain), picks a primary fragment, maps values to columns and calls the provider. When the
 * host offers an indication reporter, each created, modified or deleted instance is then reported
 * with a process-wide sequence number, and query steps swap the current query execution context
 * for the resolver's and restore it afterwards.
 */
package com.telletix.informationservice;

import com.telletix.data.AccessDeniedException;
import com.telletix.data.ArgumentException;
import com.telletix.data.ArgumentNullException;
import com.telletix.data.IServiceHost;
import com.telletix.data.NotImplementedException;
import com.telletix.data.addons.IIndicationReporter;
import com.telletix.data.addons.IQueryPlanCache;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.entity.mapping.IEntityTypeMapping;
import com.telletix.data.entity.mapping.IMappingFragment;
import com.telletix.data.entity.mapping.IPropertyMapping;
import com.telletix.data.entity.mapping.ITransformElement;
import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IPrimaryKeyMappingElement;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.IPropertyReference;
import com.telletix.data.entity.schemamodel.IRelationship;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IAccessControlResolver;
import com.telletix.data.query.IDataProvider;
import com.telletix.data.query.IQueryExecutionContext;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.query.expressions.FunctionInfo;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.IExpressionFactory;
import com.telletix.data.swql.IColumnExpression;
import com.telletix.data.util.Func;
import com.telletix.data.util.IterableUtils;
import com.telletix.data.util.Predicate;
import com.telletix.data.util.StringUtils;
import com.telletix.data.util.SwisUri;
import com.telletix.data.util.TypeInformation;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Only the static entry points construct it, one short-lived instance per call, and each instance
 * holds the host and the expression factory taken from it.
 */
final class CrudProcessor {
    /**
     * Shared by all instances and threads; incremented once per reported indication, so the first
     * IndicationSequence is 1 and the values keep rising across every create, update and delete in
     * the process.
     */
    private static AtomicLong indicationSequence = new AtomicLong();

    private final IServiceHost serviceHost;
    /**
     * Used only to wrap values as typed scalar arguments for transform functions during
     * column/property mapping.
     */
    private final IExpressionFactory expressionFactory;

    private CrudProcessor(IServiceHost serviceHost) {
        this.serviceHost = serviceHost;
        this.expressionFactory = serviceHost.getServiceType(IExpressionFactory.class);
    }

    /**
     * Returns the URI string of the new instance; each argument is checked for null before any
     * schema lookup or provider call.
     */
    public static String create(IServiceHost serviceHost, final String entityType, final Map<String, Object> properties, IQueryExecutionContext context) throws Throwable
    {
        if (serviceHost == null) {
			throw new ArgumentNullException("serviceHost");
		}
        if (entityType == null) {
        	throw new ArgumentNullException("entityType");
        }
        if (properties == null) {
        	throw new ArgumentNullException("properties");
        }
        if (context == null) {
        	throw new ArgumentNullException("context");
        }
        
        CrudProcessor processor = new CrudProcessor(serviceHost);
        return processor.createInternal(entityType, properties, context);
    }

    /**
     * The access control resolver comes from the caller's context, while the query itself runs in
     * the context chosen by the resolver; the resolver is built with false as its second argument,
     * whereas update and delete pass true.
     */
    public static Map<String, Object> read(IServiceHost serviceHost, SwisUri uri, IQueryExecutionContext context) throws Throwable
    {
        if (serviceHost == null) {
        	throw new ArgumentNullException("serviceHost");
		}
        if (uri == null) {
        	throw new ArgumentNullException("uri");
        }
        if (context == null) {
        	throw new ArgumentNullException("context");
        }
        
        CrudProcessor processor = new CrudProcessor(serviceHost);
        return processor.readInternal(SwisUriResolver.getResolver(uri, false, serviceHost.getServiceType(IQueryPlanCache.class), context), context.getAccessControlResolver());
    }

    /**
     * The resolver is built before the processor, so URI resolution errors surface before any
     * access check; bulkMode false makes an empty match an error.
     */
    public static void update(IServiceHost serviceHost, SwisUri uri, Map<String, Object> propertiesToUpdate, IQueryExecutionContext context) throws Throwable
    {
        if (serviceHost == null) {
        	throw new ArgumentNullException("serviceHost");
		}
        if (uri == null) {
        	throw new ArgumentNullException("uri");
        }
        if (propertiesToUpdate == null) {
        	throw new ArgumentNullException("propertiesToUpdate");
        }
        if (context == null) {
        	throw new ArgumentNullException("context");
        }
        
        SwisUriResolver uriResolver = SwisUriResolver.getResolver(uri, true, serviceHost.getServiceType(IQueryPlanCache.class), context);
        CrudProcessor processor = new CrudProcessor(serviceHost);
        processor.updateInternal(false, uriResolver, propertiesToUpdate, context.getAccessControlResolver());
    }

    /**
     * getResolvers returns an array; more than one resolver is rejected before anything is
     * written, so the loop handles zero or one resolver, and with zero nothing happens and no
     * error is raised. bulkMode true makes an empty match return quietly.
     */
    public static void bulkUpdate(IServiceHost serviceHost, Iterable<SwisUri> uris, Map<String, Object> propertiesToUpdate, IQueryExecutionContext context) throws Throwable
    {
        if (serviceHost == null) {
        	throw new ArgumentNullException("serviceHost");
		}
        if (uris == null) {
        	throw new ArgumentNullException("uris");
        }
        if (propertiesToUpdate == null) {
        	throw new ArgumentNullException("propertiesToUpdate");
        }
        if (context == null) {
        	throw new ArgumentNullException("context");
        }
        
        SwisUriResolver[] uriResolvers = SwisUriResolver.getResolvers(uris, true, serviceHost.getServiceType(IQueryPlanCache.class), context);
        if (uriResolvers.length > 1) {
			throw new NotImplementedException("Bulk update of different entity types is not implemented.");
		}
        
        CrudProcessor processor = new CrudProcessor(serviceHost);
        for (SwisUriResolver uriResolver : uriResolvers) {
			processor.updateInternal(true, uriResolver, propertiesToUpdate, context.getAccessControlResolver());
		}
    }

    /**
     * Single-instance delete: an empty match raises "No such entity instance." because bulkMode is
     * false.
     */
    public static void delete(IServiceHost serviceHost, SwisUri uri, IQueryExecutionContext context) throws Throwable
    {
        if (serviceHost == null) {
        	throw new ArgumentNullException("serviceHost");
		}
        if (uri == null) {
        	throw new ArgumentNullException("uri");
        }
        if (context == null) {
        	throw new ArgumentNullException("context");
        }
        
        CrudProcessor processor = new CrudProcessor(serviceHost);
        processor.deleteInternal(false, SwisUriResolver.getResolver(uri, true, serviceHost.getServiceType(IQueryPlanCache.class), context), context.getAccessControlResolver());
    }

    /**
     * Same shape as bulkUpdate: at most one resolver is processed and an empty match is ignored.
     */
    public static void bulkDelete(IServiceHost serviceHost, Iterable<SwisUri> uris, IQueryExecutionContext context) throws Throwable
    {
        if (serviceHost == null) {
        	throw new ArgumentNullException("serviceHost");
		}
        if (uris == null) {
        	throw new ArgumentNullException("uris");
        }
        if (context == null) {
        	throw new ArgumentNullException("context");
        }
        
        SwisUriResolver[] uriResolvers = SwisUriResolver.getResolvers(uris, true, serviceHost.getServiceType(IQueryPlanCache.class), context);
        if (uriResolvers.length > 1) {
			throw new NotImplementedException("Bulk update of different entity types is not implemented.");
		}
        
        CrudProcessor processor = new CrudProcessor(serviceHost);
        for (SwisUriResolver uriResolver : uriResolvers) {
			processor.deleteInternal(true, uriResolver, context.getAccessControlResolver());
		}
    }

    /**
     * Validation runs in a fixed order (entity exists, not abstract, has keys, hosting keys
     * present, access granted, mapped, storages support create), and all of it completes before
     * the first provider call, so a rejected request writes nothing.
     */
    private String createInternal(String entityType, final Map<String, Object> properties, IQueryExecutionContext context) throws Throwable
    {
        IEntityType entity = context.getSchema().getEntity(entityType);
        if (entity == null)
        {
            throw new UnsupportedOperationException(String.format("Entity %s not found.", entityType));
        }
        
        if (entity.isAbstract())
        {
            throw new ArgumentException(String.format("Cannot create instances of abstract entity %s.", entity.getIdentity()));
        }
        
        // Keys are required because the new instance's URI is composed from its key properties.
        Iterable<IPropertyReference> entityAllKeys = entity.getAllKeys();
        if (!IterableUtils.any(entityAllKeys))
        {
            throw new ArgumentException(String.format("Entity %s does not contain any key properties.", entity.getIdentity()));
        }

        // For a hosted entity every foreign key name of the host source's primary key mappings
        // must be a key in properties; e.g. a foreign key named ParentID needs properties to
        // contain "ParentID", and containsKey accepts a null value.
        IRelationship hostRelationship = entity.getHostRelationship();
        if (hostRelationship != null && !IterableUtils.all(hostRelationship.getSource().getPrimaryKeyMappings(), 
            new Predicate<IPrimaryKeyMappingElement>() {
                @Override
                public boolean evaluate(IPrimaryKeyMappingElement item) {
                    return properties.containsKey(item.getForeignKey().getName());                    
                }            
        }))
        {
            throw new ArgumentException("Properties do not contain hosting key properties.");
        }

        // Checks the entity and each supplied property name; names that do not resolve to a
        // property of the entity are not checked here.
        checkAccessControl(EnumSet.of(AccessControlOperation.Create), entity, properties.keySet(), context.getAccessControlResolver());
        
        IEntityTypeMapping entityMapping = context.getSchema().getEntityMapping(entity.getIdentity());
        if (entityMapping == null)
        {
            throw new UnsupportedOperationException(String.format("Entity %s is not mapped.", entity.getIdentity()));
        }

        // Throws if a supplied property is mapped to a storage defined by a query, or if the
        // entity has more than one storage not defined by a query.
        Iterable<IMappingFragment> validFragments = validateMappingFragments(entityMapping, properties);
        // Every fragment's storage is checked for create support before any row is created.
        for (IMappingFragment fragment : validFragments)
        {
            if (!getDataProvider(context, fragment).storageSupportsCreate(fragment.getStorageEntityType()))
            {
                throw new UnsupportedOperationException(String.format("Data provider %s does not support Create operation for storage %s."
                    , fragment.getStorageEntityType().getProviderName(), fragment.getStorageEntityType().getIdentity()));
            }
        }

        // Find the data provider from the first fragment that handles at least one key property.
        Iterable<IProperty> keyPropertyList = IterableUtils.select(entity.getAllKeys(), new Func<IPropertyReference, IProperty>() {
            @Override
            public IProperty process(IPropertyReference item) {
                return item.getProperty();
            }            
        });
        // The primary fragment is the first valid fragment mapping any key property; its provider
        // creates the row and returns the generated key columns.
        IMappingFragment primaryFragment = getFragmentWithAnyProperties(validFragments, keyPropertyList);
        if (primaryFragment == null)
        {
            throw new UnsupportedOperationException("There are no key property mappings to locate a data provider.");
        }

        IDataProvider dataProvider = getDataProvider(context, primaryFragment);
        // Besides mapped columns, properties with no mapping in the fragment pass through under
        // their own names.
        Map<String, Object> columns = mapPropertiesToColumns(properties, primaryFragment, context);
        // The returned key columns identify the new row; they are passed to secondary fragments
        // and later turned back into key properties for the URI.
        Map<String, Object> keyColumns = dataProvider.create(primaryFragment.getStorageEntityType(), columns);
        for (IMappingFragment fragment : validFragments)
        {
            if (fragment == primaryFragment)
            {
                continue;
            }

            // A secondary fragment gets a row only when it has columns to write, and it is keyed
            // by the primary's key columns.
            columns = mapPropertiesToColumns(properties, fragment, context);
            if (columns.size() > 0)
            {
                dataProvider = getDataProvider(context, fragment);
                dataProvider.create(fragment.getStorageEntityType(), keyColumns, columns);
            }
        }

        // Only key columns that the primary fragment maps are kept, with forward transforms
        // applied, so keyProperties uses entity property names.
        Map<String, Object> keyProperties = mapColumnsToProperties(keyColumns, primaryFragment, context);
        
        IIndicationReporter indicationReporter = serviceHost.getServiceType(IIndicationReporter.class);
        if (indicationReporter != null)
        {
            ZonedDateTime indicationTime = ZonedDateTime.now(ZoneOffset.UTC);
            PropertyBag indicationProperties = createIndicationProperties(indicationTime, entity.getIdentity());                    
            // Key properties go in first, and supplied properties are added only where no key of
            // that name exists, so provider-produced key values win; InstanceType is then set
            // last.
            PropertyBag sourceInstanceProperties = new PropertyBag(keyProperties);
            for (Entry<String, Object> property : properties.entrySet())
            {
                if (!sourceInstanceProperties.containsKey(property.getKey()))
                    sourceInstanceProperties.put(property.getKey(), property.getValue());
            }
            sourceInstanceProperties.put("InstanceType", entity.getIdentity());
            
            indicationReporter.reportIndication("System.InstanceCreated", indicationProperties, 
                sourceInstanceProperties);
        }

        // The URI is built from the entity identity and the key properties obtained from the
        // provider, not from the caller's values.
        return SwisUriComposer.getUri(entity.getIdentity(), keyProperties
            , serviceHost.getServiceType(IQueryPlanCache.class), context);
    }

    /**
     * Returns the first fragment, in the given order, whose mappings contain the name of any
     * listed property, or null when none does or the fragment list is empty.
     */
    private IMappingFragment getFragmentWithAnyProperties(Iterable<IMappingFragment> fragments
        , final Iterable<IProperty> propertyList)
    {
        return IterableUtils.firstOrDefault(fragments, new Predicate<IMappingFragment>() {
            @Override
            public boolean evaluate(IMappingFragment frag) {
                ISchemaElementLookup<? extends IPropertyMapping> mappings = frag.getMappings();
                for (IProperty kp : propertyList)
                {
                    if (mappings.containsKey(kp.getName()))
                        return true;
                }

                return false;                
            }            
        });
    }

    /**
     * Only entity-level Read access is checked, and the query must yield exactly one row: zero
     * rows raise "Entity instance not found." and a second row raises "Multiple entity instances
     * found." without being read.
     */
    private Map<String, Object> readInternal(SwisUriResolver uriResolver, IAccessControlResolver accessControlResolver)
    {
        checkAccessControl(EnumSet.of(AccessControlOperation.Read), uriResolver.getEntityType(), accessControlResolver);
        
        // ensure the context returned by uriResolver is used and restore the current one afterwards
        IQueryExecutionContext originalContext = QueryExecutionContext.getCurrent();
        try
        {
            // Set inside the try so the outer finally restores the original context even if
            // resolving or reading fails.
            QueryExecutionContext.setCurrent(uriResolver.getContext());
            IQueryResultReader reader = uriResolver.resolve(true);
            try
            {
                reader.beginEnumeration();
                if (!reader.moveNext())
                {
                    throw new ArgumentException("Entity instance not found.");
                }
    
                Map<String, Object> result = packQueryResult(reader);
                if (reader.moveNext())
                {
                    throw new ArgumentException("Multiple entity instances found.");
                }
    
                return result;
            }
            finally
            {
                // The inner finally closes the reader before the outer finally restores the
                // context.
                reader.close();
            }
        }
        finally
        {
            QueryExecutionContext.setCurrent(originalContext);
        }
    }
    
    /**
     * Access, resolution, mapping validation, provider support checks, the writes and then the
     * indications run in that order; the instances are resolved before the mapping is validated,
     * so the query runs even for an entity that turns out to be unmapped.
     */
    private void updateInternal(boolean bulkMode, SwisUriResolver uriResolver, Map<String, Object> propertiesToUpdate, IAccessControlResolver accessControlResolver) throws Throwable
    {
        checkAccessControl(EnumSet.of(AccessControlOperation.Update), uriResolver.getEntityType(), propertiesToUpdate.keySet(), accessControlResolver);
        // Each element holds one matched instance's queried values, keyed by the query's output
        // names.
        List<Map<String, Object>> keyPropertiesList = resolveAndPackQueryResults(uriResolver);
        if (keyPropertiesList.size() == 0)
        {
            if (!bulkMode)
            {
                throw new ArgumentException("No such entity instance.");
            }
            
            return;
        }

        IEntityTypeMapping entityMapping = uriResolver.getContext().getSchema().getEntityMapping(uriResolver.getEntityType().getIdentity());
        if (entityMapping == null)
        {
            throw new UnsupportedOperationException(String.format("Entity %s is not mapped.", uriResolver.getEntityType().getIdentity()));
        }

        Iterable<IMappingFragment> validFragments = validateMappingFragments(entityMapping, propertiesToUpdate);
        for (IMappingFragment fragment : validFragments)
        {
            if (!getDataProvider(uriResolver.getContext(), fragment).storageSupportsUpdate(fragment.getStorageEntityType()))
            {
                throw new UnsupportedOperationException(String.format("Data provider %s does not support Update operation for storage %s."
                    , fragment.getStorageEntityType().getProviderName(), fragment.getStorageEntityType().getIdentity()));
            }
        }

        // The primary fragment is the one that maps the first queried property
        String entityPropertyName = IterableUtils.first(uriResolver.getQueriedProperties()).getName();
        // The fragment is picked by the exact name of the first queried property, and the packed
        // results are keyed by output names; an empty list of queried properties makes first fail
        // here.
        IMappingFragment primaryFragment = getFragment(validFragments, entityPropertyName);
        if (primaryFragment == null)
        {   
            throw new UnsupportedOperationException("There are no key property mappings to locate a data provider.");
        }

        // Each matched instance becomes a column map for the primary fragment, with transforms
        // inverted and unmapped output names passed through unchanged.
        List<Map<String, Object>> keyColumnsList = mapPropertiesToColumns(keyPropertiesList, primaryFragment, uriResolver.getContext());
        for (IMappingFragment fragment : validFragments)
        {
            // Because unmapped properties pass through, the map is empty only when
            // propertiesToUpdate is empty; then no provider update is made, but indications are
            // still reported.
            Map<String, Object> columnsToUpdate = mapPropertiesToColumns(propertiesToUpdate, fragment, uriResolver.getContext());
            if (columnsToUpdate.size() > 0)
            {
                IDataProvider dataProvider = getDataProvider(uriResolver.getContext(), fragment);
                // Keys are sent in chunks of 200, e.g. 450 matched instances give calls with 200,
                // 200 and 50 keys, each with the same columnsToUpdate.
                List<List<Map<String, Object>>> keyColumnChunksList = getChunks(keyColumnsList, 200);
                for (List<Map<String, Object>> keyColumnChunksListItem : keyColumnChunksList) {
                    dataProvider.update(fragment.getStorageEntityType(), IterableUtils.toArray(keyColumnChunksListItem, Map.class), columnsToUpdate);
                }
            }
        }
        
        IIndicationReporter indicationReporter = serviceHost.getServiceType(IIndicationReporter.class);
        if (indicationReporter != null)
        {
            // All instances are reported with the single fully qualified instance type of the resolver.
            String sourceInstanceType = uriResolver.getEntityType().getIdentity();

            ZonedDateTime indicationTime = ZonedDateTime.now(ZoneOffset.UTC);
            for (Map<String, Object> keyProperties : keyPropertiesList)
            {
                // Each instance gets its own IndicationID and sequence number but the same
                // IndicationTime.
                PropertyBag indicationProperties = createIndicationProperties(indicationTime, sourceInstanceType);
                // Updated values go in first, then InstanceType, and then the instance's key
                // properties overwrite entries of the same name.
                PropertyBag sourceInstanceProperties = new PropertyBag(propertiesToUpdate);
                sourceInstanceProperties.put("InstanceType", sourceInstanceType);
                for (Entry<String, Object> keyProperty : keyProperties.entrySet())
                {
                    sourceInstanceProperties.put(keyProperty.getKey(), keyProperty.getValue());
                }
                indicationReporter.reportIndication("System.InstanceModified", indicationProperties, 
                    sourceInstanceProperties);
            }
        }
    }
    
    /**
     * Returns consecutive views of columnsList of at most chunkSize elements; e.g. 5 items with
     * chunkSize 2 give [0,2), [2,4) and [4,5). An empty list gives no chunks, and chunkSize is
     * expected to be positive.
     */
    public static List<List<Map<String, Object>>> getChunks(List<Map<String, Object>> columnsList, int chunkSize) {
        List<List<Map<String, Object>>> chunkItems = new ArrayList<List<Map<String, Object>>>();        
        
        int listSize = columnsList.size();        
        for (int fromIndex=0; fromIndex < listSize; fromIndex+=chunkSize) {
            int toIndex = fromIndex + Math.min(chunkSize, listSize-fromIndex);
            // subList views are backed by columnsList, so that list must not be structurally
            // changed while the chunks are in use.
            chunkItems.add(columnsList.subList(fromIndex, toIndex));
        }
        
        return chunkItems;
    }
    
    /**
     * Returns the first fragment whose mappings contain key, or null when none does.
     */
    private IMappingFragment getFragment(Iterable<IMappingFragment> validFragments, String key)
    {
        for (IMappingFragment frag : validFragments)
        {
            ISchemaElementLookup<? extends IPropertyMapping> mappings = frag.getMappings();
            if (mappings.containsKey(key))
            {
                return frag;
            }
        }

        return null;
    }
    
    /**
     * Property names are null, so only entity-level Delete access is checked; the flow otherwise
     * matches updateInternal, except that rows are removed from every valid fragment's storage.
     */
    private void deleteInternal(boolean bulkMode, SwisUriResolver uriResolver, IAccessControlResolver accessControlResolver)
    {
        checkAccessControl(EnumSet.of(AccessControlOperation.Delete), uriResolver.getEntityType(), null, accessControlResolver);
        List<Map<String, Object>> keyPropertiesList = resolveAndPackQueryResults(uriResolver);
        if (keyPropertiesList.size() == 0)
        {
            if (!bulkMode)
                throw new ArgumentException("No such entity instance.");
            
            return;
        }

        IEntityTypeMapping entityMapping = uriResolver.getContext().getSchema().getEntityMapping(uriResolver.getEntityType().getIdentity());
        if (entityMapping == null)
        {
            throw new UnsupportedOperationException(String.format("Entity %s is not mapped.", uriResolver.getEntityType().getIdentity()));
        }

        // With null properties, fragments whose storage is defined by a query are only skipped,
        // and only the rule of a single storage not defined by a query applies.
        Iterable<IMappingFragment> validFragments = validateMappingFragments(entityMapping, null);
        for (IMappingFragment fragment : validFragments)
        {
            if (!getDataProvider(uriResolver.getContext(), fragment).storageSupportsDelete(fragment.getStorageEntityType()))
            {
                throw new UnsupportedOperationException(String.format("Data provider %s does not support Delete operation for storage %s."
                    , fragment.getStorageEntityType().getProviderName(), fragment.getStorageEntityType().getIdentity()));
            }
        }

        // The primary fragment is the one that maps the first queried property
        String entityPropertyName = IterableUtils.first(uriResolver.getQueriedProperties()).getName();
        IMappingFragment primaryFragment = getFragment(validFragments, entityPropertyName);
        if (primaryFragment == null)
        {
            throw new UnsupportedOperationException("There are no key property mappings to locate a data provider.");
        }

        // One array of key column maps, taken from the primary fragment's mapping, is passed to
        // every delete call.
        Map<String, Object>[] keyColumnsList = IterableUtils.toArray(
            mapPropertiesToColumns(keyPropertiesList, primaryFragment, uriResolver.getContext()), Map.class);
        // Rows in the other fragments' storages are deleted first, and the primary storage's rows
        // are deleted last.
        for (IMappingFragment fragment : validFragments)
        {
            if (fragment == primaryFragment)
            {
                continue;
            }

            getDataProvider(uriResolver.getContext(), fragment).delete(fragment.getStorageEntityType(), keyColumnsList);
        }

        getDataProvider(uriResolver.getContext(), primaryFragment).delete(primaryFragment.getStorageEntityType(), keyColumnsList);
        
        IIndicationReporter indicationReporter = serviceHost.getServiceType(IIndicationReporter.class);
        if (indicationReporter != null)
        {
            // All instances are reported with the single fully qualified instance type of the resolver.
            String sourceInstanceType = uriResolver.getEntityType().getIdentity();
            ZonedDateTime indicationTime = ZonedDateTime.now(ZoneOffset.UTC);
            for (Map<String, Object> keyProperties : keyPropertiesList)
            {
                PropertyBag indicationProperties = createIndicationProperties(indicationTime, sourceInstanceType);
                // Deleted-instance indications carry only the key properties and InstanceType.
                PropertyBag sourceInstanceProperties = new PropertyBag(keyProperties);
                sourceInstanceProperties.put("InstanceType", sourceInstanceType);
                indicationReporter.reportIndication("System.InstanceDeleted", indicationProperties, 
                    sourceInstanceProperties);
            }
        }
    }

    /**
     * resolveAccess returns the granted subset of the requested operations, and anything short of
     * the full set is denied; e.g. requesting {Update} and getting back {} throws.
     */
    private static void checkAccessControl(EnumSet<AccessControlOperation> operations, IEntityType entity, IAccessControlResolver accessControlResolver) throws AccessDeniedException
    {
        EnumSet<AccessControlOperation> resolvedAccess = accessControlResolver.resolveAccess(entity, operations);
        if (!resolvedAccess.equals(operations))
        {
            throw createAccessDeniedException(String.format("Access to %s denied.", entity.getIdentity()));
        }
    }

    /**
     * The entity-level check runs first, then each named property resolved by getProperty(name,
     * true) is checked with the same operations; denied names are collected so that a single
     * exception lists them all.
     */
    private static void checkAccessControl(EnumSet<AccessControlOperation> operations, IEntityType entity, Iterable<String> propertyNames, IAccessControlResolver accessControlResolver)
    {
        checkAccessControl(operations, entity, accessControlResolver);
        if (propertyNames != null)
        {
            List<String> inaccessiblePropertyNames = new ArrayList<>();
            for (String propertyName : propertyNames)
            {
                IProperty property = entity.getProperty(propertyName, true);
                if (property != null)
                {
                    if (!accessControlResolver.resolveAccess(property, operations).equals(operations))
                    {
                        inaccessiblePropertyNames.add(propertyName);
                    }
                }
            }

            if (inaccessiblePropertyNames.size() > 0)
            {
                // Formats the names as natural English: ["A"] gives "A", ["A", "B", "C"] gives "A,
                // B and C".
                String propertyNameList = inaccessiblePropertyNames.size() == 1 ? inaccessiblePropertyNames.get(0)
                	: StringUtils.join(", ", inaccessiblePropertyNames.subList(0, inaccessiblePropertyNames.size() - 1).iterator())
                	  + " and " + inaccessiblePropertyNames.get(inaccessiblePropertyNames.size() - 1);
                throw createAccessDeniedException(String.format("Access to %s denied.", propertyNameList));
            }
        }
    }

    private static AccessDeniedException createAccessDeniedException(String message)
    {
        return new AccessDeniedException(message);
    }

    /**
     * The provider is looked up in the context's catalog by the fragment storage's provider name
     * on every call, and a missing provider raises UnsupportedOperationException.
     */
    private static IDataProvider getDataProvider(IQueryExecutionContext context, IMappingFragment fragment)
    {
        IDataProvider dataProvider = context.getDataProviderCatalog().getDataProvider(fragment.getStorageEntityType().getProviderName());
        if (dataProvider == null)
        {
            throw new UnsupportedOperationException(String.format("Data provider %s not found.", fragment.getStorageEntityType().getProviderName()));
        }

        return dataProvider;
    }

    /**
     * Returns the fragments whose storage is not defined by a query, ensuring there is at most one of them,
     * and rejects changes to properties mapped to storages defined by a query.
     */
    private static Iterable<IMappingFragment> validateMappingFragments(IEntityTypeMapping entityMapping, final Map<String, Object> properties)
    {
        // Only the first partition's fragments are examined; e.g. fragments [Q defined by a query
        // and mapping Status, table T] reject an update of {Status} and return [T] for {Caption}.
        List<IMappingFragment> validFragments = new ArrayList<>();
        int nonDefiningQueryFragments = 0;
        for (IMappingFragment fragment : entityMapping.getPartitions().get(0).getMappingFragments())
        {
            if (!StringUtils.isEmpty(fragment.getStorageEntityType().getDefiningQuery()))
            {
                if (properties != null)
                {
                    IPropertyMapping readonlyMapping = IterableUtils.firstOrDefault(fragment.getMappings(), 
                    		new Predicate<IPropertyMapping>() {
							@Override
							public boolean evaluate(IPropertyMapping item) {
								// Matches by the exact key lookup of the caller's map against the
								// mapped property name.
								return properties.containsKey(item.getProperty());
							}
                    });
                    if (readonlyMapping != null)
                    {
                        throw new NotImplementedException(String.format("Property %s mapped to a storage defined by query cannot be modified."
                            , readonlyMapping.getProperty()));
                    }
                }
            }
            else
            {
                // Pre-increment, so the second fragment not defined by a query throws before it is
                // added.
                if (++nonDefiningQueryFragments > 1)
                {
                    throw new NotImplementedException("Operation not implemented for entities mapped to multiple storages.");
                }
            
                validFragments.add(fragment);
            }
        }

        return validFragments;
    }
    
    /**
     * A null value becomes DBNull.Value, and the String cast selects the factory overload for
     * strings at compile time; other values use the Object overload.
     */
    private IExpression makeScalarExpression(Object value, TypeInformation typeInfo)
    {
        if (value == null)
            return expressionFactory.makeScalarExpression(DBNull.Value, typeInfo);

        if (value instanceof String)
            return expressionFactory.makeScalarExpression((String)value, typeInfo);

        return expressionFactory.makeScalarExpression(value, typeInfo);
    }
    
    /**
     * Reverse of mapPropertiesToColumns: only columns present in the input and mapped by the
     * fragment are kept, renamed to property names, and forward transforms are applied; the result
     * is a case-sensitive HashMap.
     */
    private Map<String, Object> mapColumnsToProperties(Map<String, Object> columns, IMappingFragment fragment, IQueryExecutionContext context)
    {
        Map<String, Object> properties = new HashMap<>(columns.size());
        for (IPropertyMapping propertyMapping : fragment.getMappings())
        {
            if (!columns.containsKey(propertyMapping.getColumn()))
                continue;
            
            Object value = columns.get(propertyMapping.getColumn());

            ITransformElement transform = propertyMapping.getTransform();
            if (transform != null)
            {
                IDataProvider dataProvider = getDataProvider(context, fragment);
                // The argument's type is the provider's translation of the storage property whose
                // name equals the mapped column.
                TypeInformation columnTypeInfo = dataProvider.translateType(fragment.getStorageEntityType().getProperties().get(propertyMapping.getColumn()).getTypeName());
                IExpression transformExpression = context.getDataProviderCatalog().makeFunction(transform.getFunctionName(), 
                    Arrays.asList(makeScalarExpression(value, columnTypeInfo)));
                value = transformExpression.evaluate(null);
            }

            properties.put(propertyMapping.getProperty(), value);
        }

        return properties;
    }
    
    /**
     * Converts each row in order with the single-map overload, so the output lines up index by
     * index with results.
     */
    private List<Map<String, Object>> mapPropertiesToColumns(List<Map<String, Object>> results, IMappingFragment fragment, IQueryExecutionContext context) {
        List<Map<String, Object>> mappings = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> properties : results) {
            mappings.add(mapPropertiesToColumns(properties, fragment, context));
        }
        return mappings;
    }

    /**
     * Mapped properties become their columns with the inverse transform applied; unmapped
     * properties then pass through under their own names. E.g. mapping Caption to NAME turns
     * {Caption:"x", Extra:1} into {NAME:"x", Extra:1}.
     */
    private Map<String, Object> mapPropertiesToColumns(Map<String, Object> properties, IMappingFragment fragment, IQueryExecutionContext context)
    {
        // Both maps compare names case-insensitively, so "Name" and "NAME" are one key.
        Map<String, Object> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Object> mappedProperties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IPropertyMapping propertyMapping : fragment.getMappings())
        {
            // This lookup uses the caller's map, so its case sensitivity depends on that map.
            if (!properties.containsKey(propertyMapping.getProperty()))
                continue;
            
            Object value = properties.get(propertyMapping.getProperty());

            ITransformElement transform = propertyMapping.getTransform();
            if (transform != null)
            {
                IDataProvider dataProvider = getDataProvider(context, fragment);
                TypeInformation columnTypeInfo = dataProvider.translateType(fragment.getStorageEntityType().getProperties().get(propertyMapping.getColumn()).getTypeName());
                // The forward function is looked up by name and its inverse is what gets called,
                // because writing goes from property to column while mapColumnsToProperties
                // applies the forward function.
                FunctionInfo functionInfo = context.getDataProviderCatalog().getFunction(transform.getFunctionName());
                IExpression transformExpression = context.getDataProviderCatalog().makeFunction(functionInfo.getInverseName(), 
                    Arrays.asList(makeScalarExpression(value, columnTypeInfo)));
                value = transformExpression.evaluate(null);
            }

            columns.put(propertyMapping.getColumn(), value);
            // Used only as a case-insensitive set of the property names already mapped; the null
            // value is never read.
            mappedProperties.put(propertyMapping.getProperty(), null);
        }

        for (Entry<String, Object> propertyPair : properties.entrySet())
        {
            String key = propertyPair.getKey();
            if (mappedProperties.containsKey(key))
                continue;

            // Keep an already mapped column of the same name (compared case insensitively).
            if (columns.containsKey(key))
                continue;

            // A passed-through name that equals a mapped column ignoring case is dropped; e.g.
            // {Caption:"x", name:"y"} yields only {NAME:"x"}.
            columns.put(key, propertyPair.getValue());
        }

        return columns;
    }

    /**
     * Collects every matched row in query order, and returns an empty list when nothing matches.
     */
    private static List<Map<String, Object>> resolveAndPackQueryResults(SwisUriResolver uriResolver)
    {
        // ensure the context returned by uriResolver is used and restore the current one afterwards
        IQueryExecutionContext originalContext = QueryExecutionContext.getCurrent();
        try
        {
            QueryExecutionContext.setCurrent(uriResolver.getContext());
            IQueryResultReader reader = uriResolver.resolve();
            try
            {
                List<Map<String, Object>> results = new ArrayList<>();
                while (reader.moveNext())
                {
                    results.add(packQueryResult(reader));
                }

                return results;
            }
            finally
            {
                reader.close();
            }
        }
        finally
        {
            QueryExecutionContext.setCurrent(originalContext);
        }
    }
    
    /**
     * The i-th field is keyed by the output name of the i-th select column of the query's first
     * select statement; a repeated output name keeps the later value.
     */
    private static Map<String, Object> packQueryResult(IQueryResultReader reader)
    {
        List<IColumnExpression> columns = IterableUtils.toList(IterableUtils.first(reader.getQuery().getSelectStatements()).getSelectClause().getColumns());
        Map<String, Object> target = new HashMap<>();
        int n = reader.getFieldCount();
        for (int i = 0; i < n; i++)
        {
            target.put(columns.get(i).getPropertyRef().getOutputName(), reader.get(i));
        }

        return target;
    }
    
    /**
     * Called once per indication: each call draws a new random UUID and the next sequence number,
     * while the time comes from the caller so a batch shares one timestamp.
     */
    private static PropertyBag createIndicationProperties(ZonedDateTime indicationTime, String sourceInstanceType)
    {
        long sequenceNumber = indicationSequence.incrementAndGet();
        PropertyBag indicationProperties = new PropertyBag();
        indicationProperties.put("IndicationID", UUID.randomUUID().toString());
        indicationProperties.put("IndicationTime", indicationTime);
        indicationProperties.put("IndicationSequence", sequenceNumber);
        indicationProperties.put("SourceInstanceType", sourceInstanceType);
        return indicationProperties;
    }
}
