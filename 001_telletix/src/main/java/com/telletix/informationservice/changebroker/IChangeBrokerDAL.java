/*
 * Persistence contract for subscriptions, their tags and their pending notifications: lookups,
 * inserts, delivery status updates, deletions and a total pending count.
 */
package com.telletix.informationservice.changebroker;

import java.util.UUID;

public interface IChangeBrokerDAL {

    Iterable<Subscription> getSubscriptions();

    Iterable<Subscription> getSubscriptionsWithPendingNotifications();

    Iterable<Subscription> getSubscriptions(Iterable<UUID> subscriptionIds);

    Iterable<Subscription> getSubscriptionsByDescription(String description, boolean exactMatch);

    Iterable<Subscription> getSubscriptionsByTag(String tag);

    Iterable<PendingNotification> getPendingNotificationsForSubscription(UUID subscriptionId);

    void insertSubscription(Subscription subscription);

    void insertSubscriptionTags(UUID subscriptionId, String[] tags);

    void insertPendingNotification(PendingNotification notification);

    void updateSubscriptionDelivery(UUID subscriptionId, boolean delivered);

    int deleteSubscription(String subscriptionId);

    void deletePendingNotification(PendingNotification notification);

    /**
     * GroomingManager passes its age limit in minutes and logs the returned count.
     */
    int deletePendingNotifications(UUID subscriptionId, int olderThanMinutes);

    int deletePendingNotificationsForSubscription(UUID subscriptionId);

    /**
     * GroomingManager passes the amount by which the pending total exceeds its ceiling.
     */
    void deleteExcessiveNotifications(int count);

    int getCountOfPendingNotifications();
}
