/*
 * Receives notice that a subscription was removed from the subscription manager.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.informationservice.changebroker.SubscriptionRemovedArgs;

public interface ISubscriptionChangeListener {
	void subscriptionRemoved(SubscriptionRemovedArgs args);
}
