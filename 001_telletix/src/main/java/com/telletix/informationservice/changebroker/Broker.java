/*
 * Ties the change broker together inside an information service host. The host constructor
 * registers the broker as the notification service and indication reporter, then builds the
 * subscription, notification and authorization managers from beans and services the host provides.
 * InitializeQueryEngine wires those managers into the QueryEngine, which receives every reported
 * indication. start and shutdown pass straight to the notification manager. The subscription calls
 * check their arguments, log, and delegate to the subscription manager, copying its iterables into
 * lists.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.IIndicationReporter;
import com.telletix.data.addons.ISubscriptionAuthorizationManager;
import com.telletix.data.addons.ISubscriptionAuthorizationPersister;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.util.IterableUtils;
import com.telletix.informationservice.InformationServiceHost;
import com.telletix.informationservice.changebroker.pubsub.IDisposable;
import com.telletix.informationservice.changebroker.pubsub.IPersistentNotificationService;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;
import com.telletix.security.ServiceSecurityContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class Broker implements IPersistentNotificationService, IIndicationReporter, IDisposable {

    private static final Logger log = LoggerFactory.getLogger(Broker.class);

    /**
     * These managers are static, so all Broker instances share them, and each call to the host
     * constructor replaces them; the no-argument constructor leaves them as they were.
     */
    private static SubscriptionManager subscriptionManager;
    private static QueryEngine queryEngine;
    private static NotificationManager notificationManager;
    private static SubscriptionAuthorizationManager subscriptionAuthorizationManager;

    public Broker() {
    }

    /**
     * Registers this instance with the host before the managers exist, and throws
     * ArgumentNullException if the host, its ApplicationContext or its IChangeBrokerDAL is
     * missing.
     */
    public Broker(InformationServiceHost informationServiceHost) {
        if (informationServiceHost == null) {
            throw new ArgumentNullException("informationServiceHost");
        }

        informationServiceHost.add(IPersistentNotificationService.class, this);
        informationServiceHost.add(IIndicationReporter.class, this);

        ApplicationContext applicationContext = informationServiceHost.getServiceType(ApplicationContext.class);
        if (applicationContext == null) {
            throw new ArgumentNullException("applicationContext");
        }

        IChangeBrokerDAL changeBrokerDAL = informationServiceHost.getServiceType(IChangeBrokerDAL.class);
        if (changeBrokerDAL == null) {
            throw new ArgumentNullException("changeBrokerDAL");
        }

        // The wrapped provider is null when no credentialProvider bean is defined; the cache then
        // throws InvalidOperationException on first lookup or save.
        CachedCredentialProvider credentialProvider = new CachedCredentialProvider(createCredentialProvider(applicationContext));

        subscriptionManager = new SubscriptionManager(changeBrokerDAL, credentialProvider);
        notificationManager = new NotificationManager(changeBrokerDAL, subscriptionManager, credentialProvider);
        // The authorization manager is also registered with the host, so other services can get it
        // through ISubscriptionAuthorizationManager.
        subscriptionAuthorizationManager = new SubscriptionAuthorizationManager(createSubscriptionAuthorizationPersister(applicationContext));
        informationServiceHost.add(ISubscriptionAuthorizationManager.class, subscriptionAuthorizationManager);
    }

    /**
     * Must run after the host constructor, because it reads the static managers set there; until
     * it runs, queryEngine is null.
     */
    public void InitializeQueryEngine(InformationServiceHost serviceHost) {
        queryEngine = new QueryEngine(subscriptionManager, notificationManager, subscriptionAuthorizationManager,
                serviceHost.<ISchema>getServiceType(ISchema.class),
                serviceHost.<IInProcessInformationService>getServiceType(IInProcessInformationService.class));
    }

    /**
     * Returns null when the context has no subscriptionAuthorizationPersister bean, rather than
     * letting getBean throw.
     */
    private static ISubscriptionAuthorizationPersister createSubscriptionAuthorizationPersister(ApplicationContext applicationContext) {
        if (!applicationContext.containsBean("subscriptionAuthorizationPersister")) {
            return null;
        }

        return (ISubscriptionAuthorizationPersister) applicationContext.getBean("subscriptionAuthorizationPersister");
    }

    private static ICredentialProvider createCredentialProvider(ApplicationContext applicationContext) {
        if (!applicationContext.containsBean("credentialProvider")) {
            return null;
        }

        return (ICredentialProvider) applicationContext.getBean("credentialProvider");
    }

    /**
     * Only the notification manager has start and stop steps; dispose runs the same shutdown.
     */
    public void start() {
        log.debug("Starting ChangeBroker");
        notificationManager.start();
    }

    public void shutdown() {
        notificationManager.shutdown();
        log.debug("ChangeBroker ShutDown");
    }
    
    public void dispose() {
        shutdown();
    }

    public void reportIndication(String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties) {
        // We do this so any errors thrown do not get back to the caller
        try {
            // "???" is only a placeholder for the log messages when the source bag is null or has
            // no InstanceType. If queryEngine was never initialized, the resulting exception is
            // caught below and logged.
            String instanceType = (sourceInstanceProperties != null && sourceInstanceProperties.containsKey("InstanceType"))? sourceInstanceProperties.get("InstanceType").toString() :"???";
            log.debug("Reporting indication. Indication Type: {}, InstanceType: {}",indicationType,instanceType);
            queryEngine.reportIndication(indicationType, indicationProperties, sourceInstanceProperties);
            log.debug("Indication reported. Indication Type: {}, InstanceType: {}",indicationType,instanceType);            
        } catch (Exception e){
            log.error("Error reporting indication. -  {} ",e.toString());
        }
    }

    /**
     * Null or empty query and endpoint are rejected, while a null description becomes an empty
     * string. The authorization token comes from a fresh ServiceSecurityContext, and no network
     * credentials are passed on.
     */
    public String subscribe(String query, String subscriberEndpoint, String description, String[] tags) throws Throwable {
        if (query == null || query.isEmpty()) {
            throw new ArgumentNullException("query");
        }

        if (subscriberEndpoint == null || subscriberEndpoint.isEmpty()) {
            throw new ArgumentNullException("subscriberEndpoint");
        }

        if (description == null) {
            description = "";
        }

        Subscription subscription = new Subscription();
        subscription.setQuery(query);
        subscription.setEndpointAddress(subscriberEndpoint);
        subscription.setDescription(description);
        
        final ServiceSecurityContext serviceSecurityContext = new ServiceSecurityContext();
        subscription.setAuthorizationToken(subscriptionAuthorizationManager.getSubscriptionAuthorizationToken(serviceSecurityContext));

        return subscribe(subscription, null, tags);
    }
    
    public String subscribe(Subscription subscription, NetworkCredential credentials, String[] tags) throws Throwable {
        String id = null;

        log.debug("Creating new subscription. Query: {}, Endpoint: {}, Description: {}", 
                subscription.getQuery(), subscription.getEndpointAddress(), subscription.getDescription());
        try {
            // A null tag array becomes an empty one, so the subscription manager always gets an
            // array.
            if (tags == null) tags = new String[0];
            id = subscriptionManager.addSubscription(subscription, credentials, tags);
            log.debug("New subscription created. SubscriptionId: {}, Query: {}, Endpoint: {}, Description: {}", 
                    id, subscription.getQuery(), subscription.getEndpointAddress(), subscription.getDescription());
            return id;
        } catch (Exception e) {
            // Failures are logged with their stack trace and then rethrown unchanged to the
            // caller.
            log.error("Error creating new subscription", e);
            throw e;
        }
    }

    /**
     * Errors are logged at debug level only, then rethrown.
     */
    public void unsubscribe(String subscriptionId) {
        log.debug("Ending subscription: {}",subscriptionId);
        try {
            subscriptionManager.removeSubscription(subscriptionId);
            log.debug("Subscription Ended. Id: {}",subscriptionId);            
        } catch (Exception e){
            log.debug("Error ending subscription - {}",e.toString());
            throw e;
        }
    }

    public List<Subscription> getSubscriptions() {
        return IterableUtils.toList(subscriptionManager.getSubscriptions());
    }

    /**
     * A null or empty description is rejected before the lookup; exactMatch is passed through
     * unchanged.
     */
    public List<Subscription> getSubscriptionsByDescription(String description, boolean exactMatch) {
        if (description == null || description.isEmpty()) {
            throw new ArgumentNullException("description");
        }

        return IterableUtils.toList(subscriptionManager.getSubscriptionsByDescription(description, exactMatch));
    }

    public List<Subscription> getSubscriptionsByTag(String tag) {
        if (tag == null || tag.isEmpty()) {
            throw new ArgumentNullException("tag");
        }

        return IterableUtils.toList(subscriptionManager.getSubscriptionsByTag(tag));
    }
}
