/*
 * Replays stored pending notifications to a subscription's endpoint on a fixed pool of 20 threads.
 * deliver queues at most one task per subscription id at a time, tracked in
 * subscriptionsInDelivery under a lock. The task opens a connection, sends each pending
 * notification in the order the data layer returns them, and deletes each one after it is sent. It
 * then records the outcome through the data layer and clears its map entry. A subscription leaves
 * the failed set only when every pending notification has gone out. Shutdown is signalled by the
 * shared semaphore holding any permit, checked before queuing, before the run starts and between
 * notifications.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.data.addons.PropertyBag;
import com.telletix.data.serialization.SerializationException;
import com.telletix.informationservice.changebroker.IChangeBrokerDAL;
import com.telletix.informationservice.changebroker.PendingNotification;
import com.telletix.informationservice.changebroker.Serializer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingNotificationDeliveryAgent {
    private static Logger log = LoggerFactory.getLogger(PendingNotificationDeliveryAgent.class);

    private final IDeliveryAgent deliveryAgent;
    private final IChangeBrokerDAL changeBrokerDAL;
    /**
     * Serves as a shutdown flag: with no permits the agent keeps running, and any released permit
     * means it is shutting down.
     */
    private final Semaphore shuttingDown;
    private final IFailedSubscriptions failedSubscriptions;
    private ExecutorService executorService;
    /**
     * Read only by the constructor, to size the thread pool.
     */
    private int maxPoolSize = 20;
    
    /**
     * A plain HashMap guarded by lock; an entry exists from queuing until the task has recorded
     * its result.
     */
    private final Map<UUID, NotificationDeliveryResult> subscriptionsInDelivery = new HashMap<UUID, NotificationDeliveryResult>();
    
    /**
     * Returns this map itself, not a copy, and does not take the lock.
     */
    public Map<UUID, NotificationDeliveryResult> getSubscriptionsInDelivery() {
		return subscriptionsInDelivery;
	}

	private final Lock lock = new ReentrantLock();
    
    public PendingNotificationDeliveryAgent(IChangeBrokerDAL dal, IFailedSubscriptions failedSubscription, IDeliveryAgent delivery, Semaphore shutDown){
        changeBrokerDAL = dal;
        failedSubscriptions = failedSubscription;
        deliveryAgent = delivery;
        shuttingDown = shutDown;
        executorService=Executors.newFixedThreadPool(maxPoolSize);
    }

    /**
     * Returns queued=false with a null future when shutting down or when this subscription already
     * has a task in flight; getDeliveryResult may only be used on results that were queued.
     */
    public NotificationDeliveryResult deliver(final SubscriptionInfo subscription) {
        //Do not deliver any current or future pending notifications if we are shutting down
        if(this.isShutDown()){
            return new NotificationDeliveryResult(false, null);
        }
        
        lock.lock();
        try{
            if(subscriptionsInDelivery.containsKey(subscription.getId())){
                return new NotificationDeliveryResult(false, null);
            }
            // The map entry is put before the lock is released, and the task's removal also takes
            // the lock, so even a task that finishes at once cannot remove the entry before it is
            // added.
            Future<?> futureTask =executorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    boolean result=deliverSubscriptionsPendingNotifications(subscription);
                    // The outcome is recorded and the in-flight entry cleared when delivery
                    // returns false as well as when it returns true.
                    updateSubscriptionDelivery(subscription.getId(),result);
                    return result;
                }
        });
            
        NotificationDeliveryResult result=new NotificationDeliveryResult(true,futureTask);
            
        subscriptionsInDelivery.put(subscription.getId(), result);
            
        return result;
        }finally {
            lock.unlock();
        }
        
        
    }
    
    /**
     * A data-layer failure is only logged, so the in-flight entry is still removed and the
     * subscription can be queued again.
     */
    private void updateSubscriptionDelivery(UUID subscriptionId,boolean successful){
    	try
    	{
            changeBrokerDAL.updateSubscriptionDelivery(subscriptionId,successful);
    	}
    	catch (Exception ex)
    	{
    	    log.error("Error in update of subscription delivery",ex);
    	}
        
        lock.lock();
        try{
            subscriptionsInDelivery.remove(subscriptionId);
        }finally{
            lock.unlock();
        }
    }

    /**
     * Returns true only when every pending notification was sent and deleted, and only then drops
     * the subscription from the failed set; any false result leaves it failed for a later pass.
     */
    private boolean deliverSubscriptionsPendingNotifications(SubscriptionInfo subscription){
        //Do not deliver any current or future pending notifications if we are shutting down
        if(this.isShutDown()){
            return false;
        }
        try {
            // ensure we can connect to the endpoint
            if(!deliveryAgent.ensureEndpointIsListening(subscription)){
                log.debug("We've tried to get a connection for this endpoint {} (which failed previously) within the duration", subscription.getEndpointAddress());
                return false;
            }
            
            Iterable<PendingNotification> pendingNotifications = changeBrokerDAL.getPendingNotificationsForSubscription(subscription.getId());
            // Stops at the first notification that fails, so the later ones stay stored, in order,
            // for the next pass.
            for(PendingNotification pendingNotification : pendingNotifications){
                //Do not deliver any current or future pending notifications if we are shutting down
                if(this.isShutDown()){
                    return false;
                }
                try{
                    if(!deliverPendingNotification(subscription, pendingNotification)){
                        return false;
                    }
                }catch(SerializationException serializationException){
                    log.warn("Error loading pending notification data for subscription {} with address {}. Removing entry.",
    						new Object[]{subscription.getId(), subscription.getEndpointAddress(), serializationException});
                    // An unreadable notification is deleted so it cannot stop the next pass again,
                    // but this pass still ends with false.
                    changeBrokerDAL.deletePendingNotification(pendingNotification);
    				return false; 
                }
            }
        }catch(RuntimeException deliveryFailedException){
            log.error("Failed delivering pending notifications to subscription {} at {}.", subscription.getId(), subscription.getEndpointAddress(), deliveryFailedException);
            
            return false;
        }
        failedSubscriptions.remove(subscription.getId());
        return true;
    }

    private boolean deliverPendingNotification(SubscriptionInfo subscription, PendingNotification pendingNotification){
    	// The notification is deleted only after a successful send, so a failure leaves it stored
    	// for a retry.
    	if(!deliver(subscription, pendingNotification)){
            return false;
        }

        // The payload is deserialized again only to log its SequenceNumber property, or an empty
        // string when that property is absent.
        PropertyBag indicationProperties = Serializer.XMLSerializer.xmlToObject(PropertyBag.class, pendingNotification.getIndicationProperties());
        log.debug("Pending notification delivered: {}", indicationProperties.containsKey("SequenceNumber") ? indicationProperties.get("SequenceNumber").toString(): "");
        changeBrokerDAL.deletePendingNotification(pendingNotification);
        return true;
    }

    private boolean deliver(SubscriptionInfo subscription, PendingNotification pendingNotification){
        // A null stored source-instance payload is passed on as null instead of being
        // deserialized.
        return deliveryAgent.deliver(
                subscription, 
                pendingNotification.getIndicationType(),
                Serializer.XMLSerializer.xmlToObject(PropertyBag.class, pendingNotification.getIndicationProperties()),
                pendingNotification.getSourceInstanceProperties() == null ? null: Serializer.XMLSerializer.xmlToObject(PropertyBag.class, pendingNotification.getSourceInstanceProperties()));
    }


    /**
     * Stops accepting new tasks but lets queued and running tasks finish; they stop early only if
     * the semaphore holds a permit.
     */
    public void shutdown(){
        executorService.shutdown();
    }

    private boolean isShutDown(){
        // availablePermits is read without acquiring, so checking never consumes the shutdown
        // signal.
        return shuttingDown.availablePermits() > 0;
    }
}
