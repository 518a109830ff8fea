/*
 * Holds the subscriptions selected for grooming: a SubscriptionInfo list set at construction, and
 * a Subscription list that stays null until setFailedSubscriptions is called. Both lists are
 * stored as given, without copying.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.informationservice.changebroker.Subscription;

import java.util.List;

public class GroomingInfo {
	
	private List<SubscriptionInfo>failedSubscriptionInfos;
	private List<Subscription>failedSubscriptions;
		
	public GroomingInfo(List<SubscriptionInfo> failedSubscriptionInfosList) {
		this.failedSubscriptionInfos = failedSubscriptionInfosList;
	}

	public List<SubscriptionInfo> getFailedSubscriptionInfos() {
		return failedSubscriptionInfos;
	}

	public void setFailedSubscriptionInfos(List<SubscriptionInfo> failedSubscriptionInfos) {
		this.failedSubscriptionInfos = failedSubscriptionInfos;
	}

	public List<Subscription> getFailedSubscriptions() {
		return failedSubscriptions;
	}

	public void setFailedSubscriptions(List<Subscription> failedSubscriptions) {
		this.failedSubscriptions = failedSubscriptions;
	}

	
}
