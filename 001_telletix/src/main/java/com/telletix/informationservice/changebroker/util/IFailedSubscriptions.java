/*
 * Set of failed subscriptions keyed by id; add and remove report whether the set changed.
 */
package com.telletix.informationservice.changebroker.util;

import java.util.List;
import java.util.UUID;

public interface IFailedSubscriptions {

    boolean add(SubscriptionInfo subscription);
     
	boolean remove(UUID subscriptionId);

	boolean contains(UUID subscriptionId);

	List<SubscriptionInfo> getSnapshot();
}
