/*
 * Matches each reported indication against every cached subscription and passes each match to
 * NotificationManager.notify after enrichment and access filtering. reportIndication resolves the
 * source instance's entity type once. For each subscription it tests an event query against the
 * indication properties, or a change query against the source instance properties, using schema
 * inheritance and ConditionEvaluator. For a matching change query, properties it includes but the
 * bag lacks are fetched with a generated query through the in-process information service and
 * written into the bag. Properties the subscription's access resolver denies Read on are then
 * removed from copies of both bags.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.IPropertyReference;
import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.query.IAccessControlResolver;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.subscriptionswql.ConditionEvaluator;
import com.telletix.data.subscriptionswql.ast.ChangeSubscriptionQuery;
import com.telletix.data.subscriptionswql.ast.EventSubscriptionQuery;
import com.telletix.data.subscriptionswql.ast.SubscriptionQuery;
import com.telletix.informationservice.ApplicationException;
import com.telletix.informationservice.changebroker.util.SubscriptionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryEngine
    {
        private static final Logger log =  LoggerFactory.getLogger(QueryEngine.class);

        /**
         * All collaborators are fixed at construction, and the engine keeps no per-indication
         * state between calls.
         */
        private final SubscriptionManager subscriptionManager;
        private final NotificationManager notificationManager;
        private final SubscriptionAuthorizationManager subscriptionAuthorizationManager;
        private final ISchema schema;
        private final IInProcessInformationService infoService;
        public QueryEngine(SubscriptionManager subManager, NotificationManager notifyManager,
                           SubscriptionAuthorizationManager authorizationManager, ISchema iSchema, IInProcessInformationService service)
        {
            this.subscriptionManager = subManager;
            this.notificationManager = notifyManager;
            this.subscriptionAuthorizationManager = authorizationManager;
            this.schema = iSchema;
            this.infoService = service;
        }



        /**
         * Throws ArgumentNullException before any subscription is examined when an instance
         * indication has no source bag. After that, errors are caught per subscription, so one bad
         * query or endpoint, or a NotificationManager that has not finished initializing, does not
         * stop delivery to the rest.
         */
        public void reportIndication(String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties)
        {
            logIndication(indicationType, sourceInstanceProperties, indicationProperties);

            IEntityType instanceType = resolveInstanceType(indicationType, sourceInstanceProperties);
            boolean match = false;
            Iterable<SubscriptionInfo> subscriptions = subscriptionManager.getCachedSubscriptions();

            for (SubscriptionInfo subscription : subscriptions)
            {
                UUID subscriptionId = subscription.getId();
                try
                {
                    SubscriptionQuery query = subscriptionManager.getSubscriptionQuery(subscriptionId.toString());

                    // The query kind decides which bag is tested, and a query of any other kind
                    // never matches.
                    if ((query instanceof EventSubscriptionQuery && eventMatchesQuery((EventSubscriptionQuery)query, indicationType, indicationProperties)) ||
                        (query instanceof ChangeSubscriptionQuery && eventMatchesQuery((ChangeSubscriptionQuery)query, indicationType, sourceInstanceProperties)))
                    {
                        log.debug("Indication matches Subscription Query. Indication: {}, SubscriptionId: {}, Endpoint: {}",
                            indicationType, subscriptionId, subscription.getEndpointAddress());

                        match = true;
                        // This writes fetched properties into the caller's
                        // sourceInstanceProperties bag, so subscriptions checked later in the loop
                        // see the enriched bag.
                        addMissingSourceInstanceProperties(query, instanceType, sourceInstanceProperties);

                        // Filtering is per subscription and based on its authorization token.
                        // applyAccessControl copies a bag before removing anything, so the shared
                        // bags stay intact for the next subscription.
                        IAccessControlResolver accessControlResolver = subscriptionAuthorizationManager.getNotificationAccessControlResolver(subscription.getAuthorizationToken());
                        PropertyBag filteredIndicationProperties = applyAccessControl(indicationProperties, instanceType, accessControlResolver);
                        PropertyBag filteredSourceInstanceProperties = applyAccessControl(sourceInstanceProperties, instanceType, accessControlResolver);

                        notificationManager.notify(subscription, indicationType, filteredIndicationProperties, filteredSourceInstanceProperties);
                    }
                }
                catch (Exception ex)
                {
                    log.error("Notification delivery to endpoint '{}' failed for subscription {} type '{}'.{}",
                        subscription.getEndpointAddress(), subscriptionId, indicationType, ex);
                }
            }

            // match only drives this debug message.
            if (!match)
                log.debug("Indication doesn't match any subscription. Indication: {} ", indicationType);
        }

        /**
         * Returns null for indications that are not System.InstanceIndication or derived from it,
         * and for instance indications whose InstanceType is absent or unknown to the schema. A
         * null type turns off both the missing-property query and access filtering.
         */
        private IEntityType resolveInstanceType(String indicationType, PropertyBag sourceInstanceProperties)
        {
            if (!isSubclassOf(indicationType, "System.InstanceIndication"))
                return null;

            if (sourceInstanceProperties == null)
            {
                throw   new ArgumentNullException("sourceInstanceProperties", "Subclasses of System.InstanceIndication must provide sourceInstanceProperties.");
            }
            Object instanceTypeName = sourceInstanceProperties.get("InstanceType");

            if (instanceTypeName == null)
            {
                log.warn("Instance indication '{}' does not contain the InstanceType instance property.", indicationType);
                return null;
            }

            IEntityType instanceType = schema.getEntity(instanceTypeName.toString());

            if (instanceType == null)
            {
                log.warn("Instance indication '{}' contains the InstanceType '{}' that does not match up with any entity type in a schema.", indicationType, instanceTypeName);
                return null;
            }

            return instanceType;
        }

        /**
         * Returns false when either name is unknown to the schema, so an unknown indication type
         * matches no query.
         */
        private boolean isSubclassOf(String subTypeName, String baseTypeName)
        {
            IEntityType subType = schema.getEntity(subTypeName);
            IEntityType baseType = schema.getEntity(baseTypeName);

            if (subType == null || baseType == null)
                return false;

            return IsSubclassOf(subType, baseType);
        }

        /**
         * Walks the base-type chain, comparing object identity. With A deriving from B and B from
         * C, IsSubclassOf(A, C) checks A, then B, then C and returns true; a type also counts as
         * its own subclass.
         */
        private static boolean IsSubclassOf(IEntityType subType, IEntityType baseType)
        {
            return (subType == baseType || (subType.getBaseType() != null && IsSubclassOf(subType.getBaseType(), baseType)));
        }


        /**
         * Acts only for change queries that have an include list. It runs only after a change
         * query matched, and such a match requires a non-null source bag, so the bag is non-null
         * here.
         */
        private void addMissingSourceInstanceProperties(SubscriptionQuery query, IEntityType instanceType,PropertyBag sourceInstanceProperties)
        {
            if (!(query instanceof ChangeSubscriptionQuery))
                return;
            ChangeSubscriptionQuery changeQuery = (ChangeSubscriptionQuery)query;
            if (changeQuery.getIncludeProperties() == null)
                return;
            StringBuilder buffer;
            // included properties missing from the BAG
            List<Object> missingProperties =  new ArrayList<Object>(changeQuery.getIncludeProperties());
            // Example: an include list of [Name, Status] and a bag holding Name leave [Status] to
            // fetch.
            missingProperties.removeAll(sourceInstanceProperties.keySet());



            // create query for missing properties
            if (instanceType == null || missingProperties.isEmpty())
                return;

            buffer = new StringBuilder();
            buffer.append("SELECT ");
            // Writes a comma after every item except the last. With three items, commas follow
            // items 1 and 2 because listSize 3 exceeds actualSize 1 and 2; at item 3 actualSize
            // equals listSize.
            int     listSize = missingProperties.size();
            int     actualSize = 1;
            for ( Object property : missingProperties){
                 buffer.append(property);
                if (listSize > actualSize) {
                    buffer.append(",");
                }
                actualSize++;
            }
            buffer.append(" FROM "+instanceType.getIdentity());


            // Each key becomes Key=@Key, joined with AND. With a single key Id and missing Status,
            // the text reads SELECT Status FROM <identity> WHERE Id=@Id, and the bag itself is
            // passed along with the text to infoService.query.
            if (instanceType.getAllKeys() != null)
            {
                buffer.append(" WHERE ");
                boolean append = false;
                for (IPropertyReference propertyRef : instanceType.getAllKeys())
                {
                    String name = propertyRef.getProperty().getName();
                    if (append)
                        buffer.append(" AND ");

                    append = true;
                    buffer.append(name);
                    buffer.append("=@");
                    buffer.append(name);
                }
            }
            log.debug("Query for missing properties: {} ", buffer);
            // execute current query and add properties from the result

            IQueryResultReader results = null;
            try {
                // Any Throwable from the query is rethrown as ApplicationException, which
                // reportIndication catches and logs for this subscription only.
                results = infoService.query(buffer.toString(), sourceInstanceProperties);
            } catch (Throwable e) {
                throw new ApplicationException("Error in getting results in AddMissingSourceInstanceProperties() ", e);
            }
            results.beginEnumeration();
            // When no row comes back, nothing is added. Otherwise, only properties still absent
            // from the bag are copied from the first row, by name.
            if (results.moveNext()) // a deleted instance has no row
            for (Object property : missingProperties)
            {
                if (!sourceInstanceProperties.containsKey(property)) {
                    sourceInstanceProperties.put(property.toString(), results.get(property.toString()));
                }

            }
        }

        /**
         * Returns the input bag itself when the instance type is null or nothing is denied. Keys
         * with no matching property on the instance type are kept.
         */
        private PropertyBag applyAccessControl(PropertyBag properties, IEntityType instanceType, IAccessControlResolver accessControlResolver)
        {
            if (instanceType == null)
                return properties;

            List<IProperty> deniedProperties = new ArrayList<IProperty>();

            for (Map.Entry<String, Object> entry : properties.entrySet())
            {
                IProperty property = instanceType.getProperty(entry.getKey(), true);
                if (property != null)
                {
                    java.util.EnumSet<com.telletix.data.entity.schemamodel.AccessControlOperation> operations =
                            accessControlResolver.resolveAccess(
                                    property, java.util.EnumSet.of(com.telletix.data.entity.schemamodel.AccessControlOperation.Read));
                    if (!operations.contains(com.telletix.data.entity.schemamodel.AccessControlOperation.Read))
                        deniedProperties.add(property);
                }
            }

            // The bag is copied at the first denied property, so removals never touch the caller's
            // shared bag, and calls where nothing is denied allocate nothing.
            boolean cloned = false;

            for (IProperty deniedProperty : deniedProperties)
            {
                if (!cloned)
                {
                    properties = new PropertyBag(properties);
                    cloned = true;
                }

                properties.remove(deniedProperty.getName());
            }

            return properties;
        }

        /**
         * Public form of the same dispatch used in reportIndication. It returns false for a null
         * query or for any kind other than event or change.
         */
        public boolean eventMatchesQuery(SubscriptionQuery query, String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties)
        {
            return ((query instanceof EventSubscriptionQuery && eventMatchesQuery((EventSubscriptionQuery)query, indicationType, indicationProperties)) ||
                (query instanceof ChangeSubscriptionQuery && eventMatchesQuery((ChangeSubscriptionQuery)query, indicationType, sourceInstanceProperties)));
        }

        /**
         * The indication type must equal or derive from the query's type, and a condition, when
         * present, must evaluate true over the indication properties.
         */
        private boolean eventMatchesQuery(EventSubscriptionQuery eventSubscriptionQuery, String indicationType, Map<String, Object> indicationProperties)
        {
            if (!isSubclassOf(indicationType, eventSubscriptionQuery.getIndicationType()))
                return false;
            if (eventSubscriptionQuery.getCondition() != null && !ConditionEvaluator.evaluate(eventSubscriptionQuery.getCondition(), indicationProperties))
                return false;
            return true;
        }

        /**
         * Requires an instance indication with a non-null bag whose InstanceType equals or derives
         * from the query's entity type, then checks any condition against the source properties. A
         * missing InstanceType is logged as a warning and treated as no match.
         */
        private boolean eventMatchesQuery(ChangeSubscriptionQuery changeSubscriptionQuery, String indicationType, PropertyBag sourceInstanceProperties)
        {
            if (!isSubclassOf(indicationType, "System.InstanceIndication"))
                return false;
            if (sourceInstanceProperties == null)
                return false;
            if (!sourceInstanceProperties.containsKey("InstanceType"))
            {
                log.warn("Instance indication '{}' did not contain the InstanceType instance property.", indicationType);
                return false;
            }
            if (!isSubclassOf(sourceInstanceProperties.get("InstanceType") .toString(), changeSubscriptionQuery.getEntityType()))
                return false;
            if (changeSubscriptionQuery.getCondition() != null && !ConditionEvaluator.evaluate(changeSubscriptionQuery.getCondition(), sourceInstanceProperties))
                return false;
            return true;
        }

        /**
         * Skips building the text when debug logging is off. Everything goes into one message,
         * with entries separated by spaces rather than line breaks.
         */
        private void logIndication(String indicationType, PropertyBag sourceInstanceProperties, PropertyBag indicationProperties)
        {
            if (!log.isDebugEnabled())
                return;

            StringBuilder sb = new StringBuilder();
            sb.append("Indication " + indicationType + " reported:");
            sb.append("  Source instance properties:");

            if (sourceInstanceProperties == null)
                sb.append("  null");
            else
            {
                for (Map.Entry<String, Object> entry : sourceInstanceProperties.entrySet())
                    sb.append("    " + entry.getKey() + " = " + entry.getValue());
            }

            sb.append("  Indication properties:");

            if (indicationProperties == null)
                sb.append("  null");
            else
            {
                for (Map.Entry<String, Object> entry : indicationProperties.entrySet())
                    sb.append("    " + entry.getKey() + " = " + entry.getValue());
            }

            log.debug(sb.toString());
        }
    }
