/*
 * Tracks subscriptions whose delivery failed, keyed by subscription id in a concurrent map. The
 * constructor seeds the map with every subscription that the data layer reports as having pending
 * notifications. Iteration runs over a copied snapshot, so callers can add or remove entries while
 * looping.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.informationservice.changebroker.IChangeBrokerDAL;
import com.telletix.informationservice.changebroker.Subscription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FailedSubscriptions implements IFailedSubscriptions, Iterable<SubscriptionInfo> {
	private final Map<UUID, SubscriptionInfo> failedSubscriptions = new ConcurrentHashMap<UUID, SubscriptionInfo>();
	
	/**
	 * Returns the live map, not a copy, so changes made through it affect this tracker directly.
	 */
	public Map<UUID, SubscriptionInfo> getFailedSubscriptions() {
		return failedSubscriptions;
	}

	public FailedSubscriptions(IChangeBrokerDAL dal) {
		Iterable<Subscription> subscriptionsWithPendingNotifications = dal.getSubscriptionsWithPendingNotifications();
		for(Subscription subscription : subscriptionsWithPendingNotifications) {
			failedSubscriptions.put(subscription.getId(), new SubscriptionInfo(subscription));
		}
	}

    @Override
    public boolean add(SubscriptionInfo subscription){
        // Returns false and keeps the existing entry when the id is already tracked.
        if(failedSubscriptions.containsKey(subscription.getId())) {
            return false;
        }
        
        failedSubscriptions.put(subscription.getId(), subscription);
        return true;
    }

    @Override
    public boolean remove(UUID subscriptionId){
        // Returns false when the id was not tracked, so callers can tell whether anything was
        // removed.
        if(!failedSubscriptions.containsKey(subscriptionId)){
            return false;
        }
        
        failedSubscriptions.remove(subscriptionId);
        
        return true;
    }

    @Override
    public boolean contains(UUID subscriptionId){
        return failedSubscriptions.containsKey(subscriptionId);
    }

    @Override
    public List<SubscriptionInfo> getSnapshot(){
    	// Copies the current values, so later additions or removals are not reflected in the
    	// returned list.
    	return new ArrayList<SubscriptionInfo>(failedSubscriptions.values());
    }
    
	@Override
	public Iterator<SubscriptionInfo> iterator() {
		return getSnapshot().iterator();
	}
}
