/*
 * Delivers indications to subscriber endpoints, opening a fresh connection on each call and
 * throttling reconnects to endpoints that failed. deliver and ensureEndpointIsListening both go
 * through getConnection, which drops any cached subscriber for the endpoint address and asks
 * getNewConnectionAfterDuration for a new one. That method fills a NewConnectionInfo and runs it
 * through a per-endpoint ExecuteAfterDuration made by the factory. A throttle entry is kept only
 * after a failed attempt and is removed after the next success. The constructor registers the
 * instance with the subscription manager, so removing an endpoint's last subscription evicts its
 * cached connection.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.data.addons.PropertyBag;
import com.telletix.informationservice.CommunicationException;
import com.telletix.informationservice.changebroker.CredentialType;
import com.telletix.informationservice.changebroker.DataFormat;
import com.telletix.informationservice.changebroker.ICredentialProvider;
import com.telletix.informationservice.changebroker.ISubscriptionManager;
import com.telletix.informationservice.changebroker.SubscriptionRemovedArgs;
import com.telletix.informationservice.changebroker.TransportBinding;
import com.telletix.informationservice.changebroker.clients.ISubscriberProxy;
import com.telletix.informationservice.changebroker.pubsub.INotificationSubscriber;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliveryAgent implements IDeliveryAgent, ISubscriptionChangeListener {
    private static Logger log = LoggerFactory.getLogger(DeliveryAgent.class);

    /**
     * Static, so this endpoint-to-subscriber cache is shared by every DeliveryAgent in the
     * process; it is keyed by endpoint address.
     */
    private static final Map<String, INotificationSubscriber> connections = new ConcurrentHashMap<String, INotificationSubscriber>();
    /**
     * Holds throttles only for endpoints whose last first-time attempt threw
     * CommunicationException; while an entry exists, a new attempt runs only after the throttle's
     * delay has passed since the previous attempt.
     */
    private final Map<String, ExecuteAfterDuration<NewConnectionInfo>> openNewConnectionsAfterDuration = new ConcurrentHashMap<String, ExecuteAfterDuration<NewConnectionInfo>>();
    private final IDeliveryAgentFactory deliveryAgentFactory;
    private final ICredentialProvider credentialProvider;
    
    /**
     * Uses DeliveryAgentFactory, whose throttles wait 3000 ms between connection attempts.
     */
    public DeliveryAgent(ISubscriptionManager subscriptionManager, ICredentialProvider credentialProvider) {
        this(subscriptionManager, credentialProvider, new DeliveryAgentFactory());
    }

    public DeliveryAgent(ISubscriptionManager subscriptionManager, ICredentialProvider credentialProvider, IDeliveryAgentFactory deliveryAgentFactory){
        subscriptionManager.addSubscriptionChangeListener(this);
        this.deliveryAgentFactory = deliveryAgentFactory;
        this.credentialProvider = credentialProvider;
    }

    /**
     * Returns false without sending when no subscriber was obtained, including while a failed
     * endpoint is still inside its retry delay; exceptions from opening the connection or from
     * onIndication reach the caller.
     */
    public boolean deliver(SubscriptionInfo subscription, String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties){
        INotificationSubscriber subscriber = getConnection(subscription);
        
        // We never connected to the endpoint
        if (subscriber == null){
            return false;
        }
        subscriber.onIndication(subscription.getId().toString(), indicationType, indicationProperties, sourceInstanceProperties);
        log.debug("Notification delivered successfully. Subscription ID: {}, Endpoint: {}, Indication: {}", subscription.getId(), subscription.getEndpointAddress(), indicationType);
        return true;
    }
    
    /**
     * Opens and caches a new connection as a side effect; false means the throttle blocked the
     * attempt or the opening action left no subscriber.
     */
    public boolean ensureEndpointIsListening(SubscriptionInfo subscription)	{
    	if (getConnection(subscription) == null){
            return false;
        }
        return true;
        
    }
    
    private INotificationSubscriber getConnection(SubscriptionInfo subscription){
        // The previous connection is always discarded first, so every call attempts a new
        // connection and a failed attempt leaves no stale entry for the endpoint.
        connections.remove(subscription.getEndpointAddress());
        
        INotificationSubscriber subscriber = getNewConnectionAfterDuration(subscription);

        if (subscriber != null){
            connections.put(subscription.getEndpointAddress(), subscriber);
        }

        return subscriber;
    }
    
    /**
     * With the 3000 ms delay: a first attempt at t=0 that throws stores the throttle and rethrows;
     * a call at t=1 s finds the throttle, execute returns false and null comes back; at t=3.5 s
     * the action runs again, and on success the throttle is dropped.
     */
    private INotificationSubscriber getNewConnectionAfterDuration(SubscriptionInfo subscription ) {
        NewConnectionInfo newConnectionInfo = new NewConnectionInfo();
        newConnectionInfo.endPointAddress = subscription.getEndpointAddress();
        newConnectionInfo.binding = subscription.getBinding();
        newConnectionInfo.credentialType = subscription.getCredentialType();
        newConnectionInfo.dataFormat = subscription.getDataFormat();
        // Only the Username credential type fetches credentials, looked up by subscription id;
        // other types leave credentials null.
        if (newConnectionInfo.credentialType == CredentialType.Username) {
        	newConnectionInfo.credentials = credentialProvider.getCredential(subscription.getId().toString());
        }
         
        ExecuteAfterDuration<NewConnectionInfo> openNewConnectionAfterDuration = openNewConnectionsAfterDuration.get(subscription.getEndpointAddress());
        // No throttle means the endpoint has not failed recently; a new ExecuteAfterDuration
        // starts from the epoch, so execute always runs the action here.
        if (openNewConnectionAfterDuration == null){
            openNewConnectionAfterDuration = deliveryAgentFactory.createExecuteAfterDurationInstance();

            try{
                openNewConnectionAfterDuration.execute(newConnectionInfo);
            } catch(CommunicationException communicationException){
                // if we can't connect - this prevents below
                openNewConnectionsAfterDuration.put(subscription.getEndpointAddress(), openNewConnectionAfterDuration);
                // The throttle was stored just before this, with its last-execution time already
                // set by its finally block, so the next call for this endpoint is delayed; the
                // original exception is replaced, not passed on as a cause.
                throw new CommunicationException("Communication exception,while creating new connection after duration");
            }
            // The temporary throttle is discarded on success; the subscriber is whatever the
            // opening action stored in newConnectionInfo and may be null, as it is for bindings
            // the default factory does not handle.
            return newConnectionInfo.subscriber;
        }
        
        // False means the endpoint is still within its retry delay; if the action throws here, the
        // exception propagates and the throttle stays with its time refreshed.
        if (!openNewConnectionAfterDuration.execute(newConnectionInfo)){
            return null;
        }
    
        // since we've succeeded in openning - no longer need to prevent new connections
        openNewConnectionsAfterDuration.remove(subscription.getEndpointAddress());
        return newConnectionInfo.subscriber;
    }

    /**
     * Mutable parameter object that DeliveryAgent fills and the opening action completes by
     * setting subscriber; the Http path reuses proxyConnection if it is already set.
     */
    public static class NewConnectionInfo {
        public String endPointAddress;
        public TransportBinding binding;
        public CredentialType credentialType;
        public NetworkCredential credentials;
        public INotificationSubscriber subscriber;
        public DataFormat dataFormat;
        public ISubscriberProxy proxyConnection;
        public String userName;
        public String password;
    }

	@Override
	public void subscriptionRemoved(SubscriptionRemovedArgs args) {
		// Only the last subscription for an endpoint evicts its cached connection, because other
		// subscriptions may share it; the endpoint's throttle, if any, stays in place.
		if (args.isLastSubscriptionForEndpoint()){
            connections.remove(args.getEndpointAddress());
        }
	}
}
