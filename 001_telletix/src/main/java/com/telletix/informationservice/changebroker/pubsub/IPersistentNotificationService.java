package com.telletix.informationservice.changebroker.pubsub;

import com.telletix.informationservice.changebroker.Subscription;

import java.util.List;

/**
 * Broker contract used by SubscriptionProvider. The provider parses the id returned by subscribe
 * with UUID.fromString, so implementations used there must return UUID text. The provider always
 * passes null tags. The scan calls getSubscriptions once per iterator. The provider passes each
 * deleted row's Id as text to unsubscribe. Both subscribe overloads throw Throwable, so broker
 * failures reach the caller unwrapped.
 */
public interface IPersistentNotificationService {
	
	/**
	 * Subscribe to receive a certain type of notifications
	 * <p>
	 * The notification type is specified by the <code>query</code> argument. It specifies which types of 
	 * events the subscriber is interested in.
     *
     * @param query Query for notifications to receive
     * @param endpointAddress the endpoint for receiving notifications
     * @param description Description of the subscription
     * @param tags Tags for the subscription
	 * @return The newly registered session id.
	 */
    public String subscribe(String query, String endpointAddress, String description, String[] tags) throws Throwable;

    /**
     * Subscribe to receive a certain type of notifications using impersonation
     * <p>
     * The notification type is specified by the <code>query</code> argument. It specifies which types of
     * events the subscriber is interested in.
     *
     * @param subscription used settings and query for impersonation
     * @param credentials credentials for the impersonation if needed, pass null if you are not using this credential type
     * @param tags Tags for the subscription
     * @return The newly registered session id.
     */
    public String subscribe(Subscription subscription, NetworkCredential credentials, String[] tags) throws Throwable;
	
	/**
     * Remove a subscription that was created by a call to
     * {@code subscribe}. Any notification 
     * listener associated with the subscription will no longer receive notifications
     *
     * @param id Identifying information for the subscription session
     */
	public void unsubscribe(String id);
	
	
	/**
	 * Returns a list of active subscriptions.
	 * 
	 * @return A list of active subscriptions
	 */
	public List<Subscription> getSubscriptions();

    /**
     * Gets Subscriptions by description
     * @param description Search string to filter subscriptions
     * @param exactMatch Whether to return exact or similar matches
     * @return Subscriptions matching the description string
     */
    public List<Subscription> getSubscriptionsByDescription(String description, boolean exactMatch);

    /**
     * Get Subscriptions by a certain tag
     * @param tag the tag to get result for
     * @return Subscriptions with the specific tag that was passed as parameter
     */
    public List<Subscription> getSubscriptionsByTag(String tag);

}
