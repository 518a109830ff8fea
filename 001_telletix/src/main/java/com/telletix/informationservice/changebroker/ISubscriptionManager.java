/*
 * Contract for adding, removing and looking up subscriptions, reading the cached subscription
 * infos, and registering listeners for subscription changes.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.subscriptionswql.ast.SubscriptionQuery;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;
import com.telletix.informationservice.changebroker.util.ISubscriptionChangeListener;
import com.telletix.informationservice.changebroker.util.SubscriptionInfo;

public interface ISubscriptionManager {

    /**
     * Broker passes an empty tag array when none are given and returns the string this gives back
     * as the subscription id.
     */
    String addSubscription(Subscription subscription, NetworkCredential credentials, String[] tags);

    /**
     * Broker and GroomingManager call this; GroomingManager logs the returned count as the pending
     * notifications removed with the subscription.
     */
    int removeSubscription(String subscriptionId);

    SubscriptionQuery getSubscriptionQuery(String subscriptionId);

    Iterable<Subscription> getSubscriptions(); // TODO: why not return List?

    Iterable<Subscription> getSubscriptionsByDescription(String description, boolean exactMatch); // TODO: why not return List?

    Iterable<Subscription> getSubscriptionsByTag(String tag); // TODO: why not return List?

    Iterable<SubscriptionInfo> getCachedSubscriptions(); // TODO: why not return List?

    void addSubscriptionChangeListener(ISubscriptionChangeListener listener);

    void removeSubscriptionChangeListener(ISubscriptionChangeListener listener);
}
