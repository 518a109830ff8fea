package com.telletix.informationservice.changebroker;

import com.telletix.data.ErrorCode;
import com.telletix.data.InvalidArgumentException;
import com.telletix.data.InvalidOperationException;
import com.telletix.data.subscriptionswql.SubscriptionSWQLParser;
import com.telletix.data.subscriptionswql.ast.SubscriptionQuery;
import com.telletix.data.util.Callback;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;
import com.telletix.informationservice.changebroker.util.ISubscriptionChangeListener;
import com.telletix.informationservice.changebroker.util.SubscriptionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods necessary to manage subscriptions
 */
public class SubscriptionManager implements ISubscriptionManager{
	
	private static final Logger log= LoggerFactory.getLogger(SubscriptionManager.class);
	
	/**
	 * Both maps are keyed by subscription id and must always hold the same ids. asyncInit fills
	 * them without the lock. Methods that check isInit do not read them until the loading thread
	 * has ended.
	 */
	private final Map<UUID, SubscriptionInfo> subscriptions = new HashMap<UUID, SubscriptionInfo>();
	private final Map<UUID, SubscriptionQuery> subscriptionQueries = new HashMap<UUID, SubscriptionQuery>();
	private final IChangeBrokerDAL changeBrokerDAL;
	private final ICredentialProvider credentialProvider;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Thread initTask;
	/**
	 * Set when asyncInit throws. After that isInit stays false for good, and every method that
	 * checks it throws.
	 */
	private boolean initFailed;
	private static final String SubscriptionsNotInitializedErrorMessage = "Subscriptions has not been initialized yet. Check if database is up.";
	private List<ISubscriptionChangeListener> subscriptionsListeners = Collections.synchronizedList(new ArrayList<ISubscriptionChangeListener>());

	 /// Creates new subscription manager
	/**
	 * @param dal Data access layer to load and save the subscriptions
	 * @param credentialsProvider Credentials Provider to load and save credentials
	 */
	public SubscriptionManager(IChangeBrokerDAL dal,ICredentialProvider credentialsProvider)
	{
		changeBrokerDAL = dal;
		credentialProvider = credentialsProvider;
		// Loading runs on its own thread so construction does not wait for the database.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					asyncInit();
				} catch (Throwable e) {
					initFailed = true;
					log.error("Error in asyncInit",e);
				}
				
			}
		};
		initTask = new Thread(runnable);
		initTask.start();	
	}
	
	/**
	 * Returns at once if loading has finished or the thread is already dead. On interrupt it
	 * restores the flag and returns without waiting.
	 */
	public void waitForInit() {
		try {
			if(!this.isInit()) {
				initTask.join();
			}
		} catch (InterruptedException e) {	
			Thread.currentThread().interrupt();
			log.error("Error in WaitForInit() ",e);
		}
		
	}
	
	private <T> void asyncInit() throws Throwable {
		// A failed attempt, from either the database or the query parser, is logged and retried
		// once a minute. Entries put before the failure are overwritten on the next attempt. The
		// callback's return value is unused.
		RetryCall.Do(new Callback<Iterable<Subscription>>() {
			@Override
			public Iterable<Subscription> invoke() {
				Iterable<Subscription> subscriptionsList = changeBrokerDAL.getSubscriptions();
				for(Subscription subscription : subscriptionsList)	{
					subscriptions.put(subscription.getId(), new SubscriptionInfo(subscription));
					subscriptionQueries.put(subscription.getId(), SubscriptionSWQLParser.parse(subscription.getQuery()));			
				}
				return null;
			}
		} , "failed to get subscriptions from db", log);
	}
	
	
	/**
	 * Stays false while the retry loop is still running.
	 */
	public boolean isInit() {
		return !initTask.isAlive() && !initFailed;
	}
	
	
 /// <summary>
 /// Add new subscription. A subscription to the same endpoint with the same query and matching subscription properties is rejected.
 /// </summary>
 /// <param name="subscription">Subscription data.</param>
 /// <param name="credentials">Optional network credential that will be used to authenticate caller when sending notifications.</param>
 /// <param name="tags">Optional tags that can be used for categorizing subscriptions.</param>
 /// <returns>Id of new subscription.</returns>
	@Override
	public synchronized String addSubscription(Subscription subscription, NetworkCredential credentials, String[] tags)
	{
	  	if(!this.isInit()){
    		throw new InvalidOperationException(SubscriptionsNotInitializedErrorMessage);
    	}
	    	    
		  try{
			  // First we check if the same subscription already exists
		  	lock.readLock().lock();
		  	// A new subscription is rejected only when endpoint, query hash and all compared
		  	// properties match. Endpoints are compared null-safely.
		  	for(Map.Entry<UUID, SubscriptionInfo> entry : subscriptions.entrySet())	{
		  		SubscriptionInfo existingSubscription = entry.getValue();
		  		// Queries are compared by the hash of their text, not by their meaning.
				// We check for subscription duplication first by the same subscription endpoint
		  		// and the same query
		  		if(StringUtils.equals(existingSubscription.getEndpointAddress(), subscription.getEndpointAddress()) &&
		  				existingSubscription.getQueryHashvalue() == subscription.getQuery().hashCode() &&
		  				// and then we check if the same subscription properties are used
		  				subscriptionMatch(existingSubscription, subscription, credentials)
		  		) {		    		
		    		String msg = "An existing subscription to the same endpoint already exists but with different subscription properties.";
					 throw new InvalidArgumentException(msg, ErrorCode.ConflictsWithExistingSubscription);
		    		}
		    }
		  }
		  finally{
		    	lock.readLock().unlock();
		  }
			// No matching subscriptions were found, so the new one is created
		    subscription.setId(UUID.randomUUID());
		    // Parsed before taking the write lock. An invalid query throws before anything is
		    // stored.
		    SubscriptionQuery query = SubscriptionSWQLParser.parse(subscription.getQuery());
		    
		    try{
		    	// Order is: credential, database row, caches, then tags. Earlier steps are not
		    	// undone if a later one throws. For example, a failed tag insert leaves the
		    	// subscription in the database and in the caches.
		    	lock.writeLock().lock();
		    	
		        // Stored under the id string, the same key used by subscriptionMatch and
		        // removeSubscription.
		        if (credentials != null) 
		        	credentialProvider.saveCredential(subscription.getId().toString(), 
		        									  credentials.getUserName(), 
		        									  credentials.getPassword());
		        		        
		        changeBrokerDAL.insertSubscription(subscription);
		        subscriptions.put(subscription.getId(), new SubscriptionInfo(subscription));
		        subscriptionQueries.put(subscription.getId(), query);
		        changeBrokerDAL.insertSubscriptionTags(subscription.getId(), tags);
		        
		        return subscription.getId().toString();
		    }
		    finally{
		    	 lock.writeLock().unlock();
		    }
		  
	}
	
	/*
	 * Compares properties of the existing subscription with new one. Returns true if properties match, returns false in other case
	 * For credential type Username, method returns false if either credential is null or user name or password differ
	 */
	private boolean subscriptionMatch(SubscriptionInfo existingSubscription, Subscription newSubscription, NetworkCredential newSubscriptionCredentials){
		if (existingSubscription.getCredentialType()!= newSubscription.getCredentialType())
			return false;
		if (existingSubscription.getBinding()!= newSubscription.getBinding())
			return false;
		if (existingSubscription.getDataFormat()!= newSubscription.getDataFormat())
			return false;
		// Stored credentials are compared only for Username. For other types, equal type, binding
		// and format are enough.
		if (existingSubscription.getCredentialType() == CredentialType.Username){
			NetworkCredential existingSubscriptionCredentials = credentialProvider.getCredential(existingSubscription.getId().toString());
				if (existingSubscriptionCredentials == null || 
					newSubscriptionCredentials == null ||
					!existingSubscriptionCredentials.getUserName().equals(newSubscriptionCredentials.getUserName())||
					!existingSubscriptionCredentials.getPassword().equals(newSubscriptionCredentials.getPassword()))
					return false;
		}
			
		return true;
	}
	
	/// Removes subscription
	/**
	 * @param subscriptionId Id of subscription that is going to be removed
	 * @return Number of pending notifications that were discarded
	 */
	@Override
	public int removeSubscription(String subscriptionId){
		if(!this.isInit()){
			throw new InvalidOperationException(SubscriptionsNotInitializedErrorMessage);
		}
		// A malformed id throws IllegalArgumentException before any lock is taken.
		UUID id = UUID.fromString(subscriptionId);
		lock.readLock().lock();
    	try{    		
        SubscriptionInfo subscription = this.subscriptions.get(id);
        if (subscription == null) 
        	return 0;
        // A read lock cannot be upgraded. It must be released before the write lock is requested,
        // or the thread would wait on itself.
        lock.readLock().unlock();
        try{
	        lock.writeLock().lock();
	        this.subscriptions.remove(id);
	        this.subscriptionQueries.remove(id);
	        // Taking the read lock again while holding the write lock is allowed. It gives the
	        // outer finally a hold to release after the write lock is dropped.
	        lock.readLock().lock();
	        credentialProvider.deleteCredential(subscriptionId);
	        		        
	        // Checked after removal, so only the remaining subscriptions count.
	        boolean lastSubscriptionForEndpoint = islastSubscriptionForEndpoint(this.subscriptions, subscription.getEndpointAddress());
	
	        int pendingNotificationsDeleted = changeBrokerDAL.deleteSubscription(subscriptionId);
	        
	        SubscriptionRemovedArgs removeArgs = new SubscriptionRemovedArgs();
	        removeArgs.setSubscriptionId(id); 
	        removeArgs.setEndpointAddress(subscription.getEndpointAddress());
	        removeArgs.setLastSubscriptionForEndpoint(lastSubscriptionForEndpoint);
	        // Listeners run while both locks are held. Other threads wait until they return, and a
	        // listener exception propagates after the deletion has completed.
	        subscriptionRemoved(removeArgs);
	        
	        return pendingNotificationsDeleted;
        }
        finally{
        	lock.writeLock().unlock();
        }
    	}
        finally{
        	lock.readLock().unlock();
        }
	}
	
	
    
    /*
     * checks whether no other subscription uses the endpoint
     */
	private boolean islastSubscriptionForEndpoint(Map<UUID, SubscriptionInfo> subscriptions, String endpointAddress) {
		
		// Scans every subscription. Because comparison is null-safe, a null endpoint matches other
		// null endpoints.
		for(Map.Entry<UUID, SubscriptionInfo> entry : subscriptions.entrySet())	{
			SubscriptionInfo subscription = entry.getValue();
			if(StringUtils.equals(subscription.getEndpointAddress(), endpointAddress)){
				return false;
			}
		}
		return true;
	}


	/// Gets query of particular subscription
	/**
	 * @param subscriptionId Id of subscription
	 * @return query of particular subscription
	 */
	@Override
	public SubscriptionQuery getSubscriptionQuery(String subscriptionId){
		// Returns null for an unknown id. It does not check isInit, so it can also return null
		// while loading is still running.
		UUID id = UUID.fromString(subscriptionId);
		lock.readLock().lock();
		try{
			return subscriptionQueries.get(id);
		}
		finally{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Reads from the data access layer, not the caches, so it works before loading has finished.
	 */
	@Override
	public Iterable<Subscription> getSubscriptions()
	{
		return this.changeBrokerDAL.getSubscriptions();
	}
	
	@Override
	public Iterable<Subscription> getSubscriptionsByDescription(String description, boolean exactMatch)
    {
        return this.changeBrokerDAL.getSubscriptionsByDescription(description, exactMatch);
    }
	
	public Iterable<Subscription> getSubscriptionsByTag(String tag){
		return this.changeBrokerDAL.getSubscriptionsByTag(tag);			
	}


	@Override
	public Iterable<SubscriptionInfo> getCachedSubscriptions() {
		// Returns a new list. The SubscriptionInfo objects in it are the cached instances.
		if(!this.isInit()){
    		throw new InvalidOperationException(SubscriptionsNotInitializedErrorMessage);
    	}
		lock.readLock().lock();
		List<SubscriptionInfo> subscriptionsInfos = new ArrayList<SubscriptionInfo>();  
		try{
			for(Map.Entry<UUID, SubscriptionInfo> entry : this.subscriptions.entrySet()) {				
				subscriptionsInfos.add(entry.getValue());
			}
			return subscriptionsInfos;
		}
		finally{
			lock.readLock().unlock();
		}
	}
		
	 /*
	  * Adds listener notified of subscription changes
	  */
	 public void addSubscriptionChangeListener(
		      ISubscriptionChangeListener listener)
		  {
			 subscriptionsListeners.add(listener);
		  }

	 /*
	  * Removes listener notified of subscription changes
	  */
	 public void removeSubscriptionChangeListener(
		      ISubscriptionChangeListener listener)
		  {
			 subscriptionsListeners.remove(listener);
		  }
	
	 /*
	  * Raises subscriptionRemoved event
	  */
	private void subscriptionRemoved(SubscriptionRemovedArgs args) 
	{
		// Iterating a synchronizedList requires holding its monitor. Adds and removes from other
		// threads wait until every listener has been called.
		synchronized(subscriptionsListeners) {
			for (ISubscriptionChangeListener listener : subscriptionsListeners)
			{
				listener.subscriptionRemoved(args);
			}
		}
	}
	 

}
