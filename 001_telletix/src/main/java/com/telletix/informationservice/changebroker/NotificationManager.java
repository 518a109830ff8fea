/*
 * Buffers subscription notifications on a task queue and delivers each one through a delivery
 * agent. Any notification that cannot be delivered is stored as a serialized pending row, and a
 * background thread retries it. The constructor starts a thread that loads the failed-subscription
 * set and builds the delivery and grooming helpers; until that thread ends successfully, isInit is
 * false and notify refuses work. start must then be called to run the queue and the retry thread.
 * One semaphore carries shutdown: shutdown adds a permit, the retry loop ends when it obtains one,
 * and isShutDown reads the permit count.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.InvalidOperationException;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.util.Callback;
import com.telletix.informationservice.CommunicationException;
import com.telletix.informationservice.changebroker.util.DeliveryAgent;
import com.telletix.informationservice.changebroker.util.FailedSubscriptions;
import com.telletix.informationservice.changebroker.util.GroomingInfo;
import com.telletix.informationservice.changebroker.util.ISubscriptionChangeListener;
import com.telletix.informationservice.changebroker.util.ITaskQueueExceptionHandlerListener;
import com.telletix.informationservice.changebroker.util.NotificationDeliveryResult;
import com.telletix.informationservice.changebroker.util.PendingNotificationDeliveryAgent;
import com.telletix.informationservice.changebroker.util.PubSubSettings;
import com.telletix.informationservice.changebroker.util.SubscriptionInfo;
import com.telletix.informationservice.changebroker.util.TaskQueue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationManager implements ISubscriptionChangeListener, ITaskQueueExceptionHandlerListener<Notification>
{
    private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);

    //region Members

    private final Semaphore shuttingDown = new Semaphore(0, false);
    private final IChangeBrokerDAL changeBrokerDAL;
    private Thread retryThread;
    private GroomingManager groomingManager;
    /**
     * Static, so one set of subscriptions with stored pending notifications is shared by every
     * NotificationManager instance. It stays null until asyncInit has loaded it.
     */
    private static FailedSubscriptions failedSubscriptions;
    private DeliveryAgent deliveryAgent;
    private PendingNotificationDeliveryAgent pendingNotificationDeliveryAgent;
    private TaskQueue<Notification> taskQueue;
    private Thread initTask;
    private final String errorMessage = "NotificationManager has not initialized yet. check if db is up." ;


    /**
     * True only once the init thread has finished and left a pending-delivery agent behind. If
     * asyncInit throws, the agent is never assigned, so this stays false and notify keeps
     * rejecting calls.
     */
    public  boolean isInit()
    {
      return !  initTask.isAlive() && pendingNotificationDeliveryAgent != null ;
    }
    //endregion

    //region Constructor
    public NotificationManager(IChangeBrokerDAL dal, SubscriptionManager subscriptionManager, ICredentialProvider credentialProvider)
    {
        changeBrokerDAL = dal;

        // Each notification the queue takes is handed to processNotification.
        com.telletix.data.util.Action<Notification> action = new com.telletix.data.util.Action<Notification>()
        {
            public void invoke(Notification notification)
            {
                processNotification(notification);
            }
        };


        taskQueue = new TaskQueue<Notification>(PubSubSettings.NotificationDeliveryTaskCount, action);

        // Registered as the queue's exception handler, so failures escaping processNotification
        // reach onUnhandledException. It is also registered as a subscription listener, so
        // subscriptionRemoved can drop entries from the failed set.
        taskQueue.addExceptionHandler(this);
        subscriptionManager.addSubscriptionChangeListener(this);
        // The bag carries the constructor's collaborators into the init thread. The key strings
        // must match the ones read back in asyncInit.
        final PropertyBag bag = new PropertyBag();
        bag.put("subcriptionmanager",subscriptionManager);
        bag.put("credentialProvider",credentialProvider);
        // Initialization reads the database, so it runs off the constructor thread. Any Throwable
        // is only logged, and isInit then never turns true.
        initTask = new Thread(new Runnable() {
            public void run() {
                try {
                    asyncInit(bag);
                } catch (Throwable e) {
                   log.error("Error in InitTask ", e);
                }

            }
        });
        initTask.start();
    }
   private  void asyncInit(final PropertyBag bag) throws Throwable {

        // The failed-subscription set is built inside RetryCall.Do and the callback's return value
        // is unused; the assignment to the static field is the real result. The helpers below are
        // created only after that call returns, and the pending agent, created last, is what
        // isInit waits for.
        RetryCall.Do(new Callback<FailedSubscriptions>() {
            public FailedSubscriptions invoke()
            {
                failedSubscriptions = new FailedSubscriptions(changeBrokerDAL);
                return null;
            }
        }, "failed to get subscriptions from db", log);
       groomingManager = new GroomingManager(changeBrokerDAL, (ISubscriptionManager) bag.get("subcriptionmanager"));
       deliveryAgent = new DeliveryAgent((ISubscriptionManager) bag.get("subcriptionmanager"), (ICredentialProvider) bag.get("credentialProvider"));
       pendingNotificationDeliveryAgent = new PendingNotificationDeliveryAgent(changeBrokerDAL, failedSubscriptions, deliveryAgent, shuttingDown);
    }

    //endregion

    //region Public Methods

    public void start()
    {
        // start has to follow construction, because the queue does not run and no retries happen
        // until it is called. Retries run on their own thread.
        taskQueue.start();

        retryThread = new Thread(new Runnable()
        {
            public void run()
            {
                retryNotificationsThreadEntryPoint();
            }
        });
        retryThread.start();
    }

    //endregion

    //region Private Methods

    private boolean deliverAnyPendingNotificationsForSubscription(SubscriptionInfo subscription)
    {
        // Returns true when the subscription has nothing pending, or when the pending delivery was
        // not queued or was queued and succeeded. Returns false when a queued pending delivery
        // failed or any step threw, which tells processNotification to store the new notification
        // instead of sending it.
        try
        {
            if (!failedSubscriptions.contains(subscription.getId()))
                return true;

            log.debug("Pending notifications found for the subscription. Trying to deliver them first. SubscriptionId: {}, Endpoint: {}",
                    subscription.getId(), subscription.getEndpointAddress());

            NotificationDeliveryResult deliveryResult = pendingNotificationDeliveryAgent.deliver(subscription);
            // A queued result whose delivery result is false means older notifications for this
            // subscription are still undelivered.
            if (deliveryResult.isQueued() && deliveryResult.getDeliveryResult() == false)
                return false;
        }
        catch (Exception ex)
        {
            log.debug("Error delivery of pending notifications for SubscriptionId: {}, Endpoint: {}",
                    subscription.getId(), subscription.getEndpointAddress(), ex);
            return false;
        }

        return true;
    }

    /**
     * Called by the queue for each notification. Pending notifications for the same subscription
     * are attempted first; if they cannot be cleared, this one is stored behind them rather than
     * sent ahead of them.
     */
    private void processNotification(Notification notification)
    {
        SubscriptionInfo subscription = notification.getSubscription();
        String indicationType = notification.getIndicationType();
        PropertyBag indicationProperties = notification.getIndicationProperties();
        PropertyBag sourceInstanceProperties = notification.getSourceInstanceProperties();

        log.debug("Trying to deliver Notification. SubscriptionId: {}, Endpoint: {}, IndicationType: {}",
                subscription.getId(), subscription.getEndpointAddress(), indicationType);

        if (!deliverAnyPendingNotificationsForSubscription(subscription))
        {
            addToPendingNotifications(subscription, indicationType, indicationProperties, sourceInstanceProperties);
            return;
        }

        // delivered stays false when shutdown has begun, when the agent reports failure, or when
        // anything throws, and the finally block then stores the notification as pending. Only a
        // true result records a successful delivery for the subscription.
        boolean delivered = false;
        try
        {
            if (!isShutDown())
            {
                delivered = deliveryAgent.deliver(subscription, indicationType, indicationProperties, sourceInstanceProperties);
            }
        }
        catch (CommunicationException cex)
        {
            // A CommunicationException is logged only at debug level, with the indication's
            // SequenceNumber or an empty string when the bag has none; the finally block then
            // saves the notification.
            log.debug("Notification not delivered. Will be saved in pending notification: {}", indicationProperties.containsKey("SequenceNumber") ?  indicationProperties.get("SequenceNumber").toString() : "", cex);
        }
        catch (Exception ex)
        {
            log.error("Error delivering notification. SubscriptionId: {}, Endpoint: {}, IndicationType: {}",  subscription.getId(), subscription.getEndpointAddress(), indicationType, ex);
        }
        finally
        {
            if (delivered)
                changeBrokerDAL.updateSubscriptionDelivery(subscription.getId(), true);
            else
                addToPendingNotifications(subscription, indicationType, indicationProperties, sourceInstanceProperties);
        }
    }

    /**
     * Runs on retryThread. Each pass waits up to
     * PubSubSettings.SecondsBeforePendingNotificationDeliveryCheck seconds for the shutdown
     * permit: a timeout starts another retry pass, and obtaining the permit ends the loop.
     */
    private void retryNotificationsThreadEntryPoint()
    {
        try {
        // Retry pending notifications every 10 seconds until shutdown is signalled
        while (!shuttingDown.tryAcquire(PubSubSettings.SecondsBeforePendingNotificationDeliveryCheck, TimeUnit.SECONDS))
        {
            // Passes that run before initialization completes do nothing and go back to waiting.
            if (!isInit())
                continue;
            try
            {
                List<SubscriptionInfo> failedSubscriptionsSnapshot;
                // The static field is read once into a local so the null check and the snapshot
                // use the same object. Retries iterate the snapshot, not the live set, so
                // additions during the pass wait for the next one.
                FailedSubscriptions failedSubscriptionsCopy = NotificationManager.failedSubscriptions;

                if (failedSubscriptionsCopy != null)
                    failedSubscriptionsSnapshot = failedSubscriptionsCopy.getSnapshot();
                else
                    failedSubscriptionsSnapshot = Collections.emptyList();

                for (SubscriptionInfo subscription : failedSubscriptionsSnapshot)
                {
                    // Each subscription is retried inside its own try, so one failing endpoint
                    // does not stop the rest of the pass.
                    try
                    {
                        log.debug("Retrying subscription {} at {} ", subscription.getId(), subscription.getEndpointAddress());
                        NotificationDeliveryResult deliveryResults = pendingNotificationDeliveryAgent.deliver(subscription);
                        if (deliveryResults.isQueued())
                        {
                            deliveryResults.getDeliveryResult();
                        }
                    }
                    catch (Exception ex)
                    {
                        log.error("Error delivering pending notification.  SubscriptionId {} Address {} ", subscription.getId(), subscription.getEndpointAddress(), ex);
                    }
                }

                // Grooming gets the same snapshot and runs only when GroomingInfo reports at least
                // one failed subscription.
                GroomingInfo groomingInfo = new GroomingInfo(failedSubscriptionsSnapshot);
                if (groomingInfo.getFailedSubscriptionInfos().size() > 0)
                {
                    groomingManager.groomSubscriptions(groomingInfo);
                    groomingManager.groomNotifications(groomingInfo);
                }
            }
            catch (Exception e)
            {
                log.error("Error in RetryNotificationsThreadEntryPoint() " , e);
            }
        }
        // give the permit back so that later checks still see the shutdown
        shuttingDown.release();
        }
         catch (InterruptedException e)
        {
            log.error("Error in getting tryAcquire of  RetryNotificationsThreadEntryPoint() " , e);
        }
    }

    //endregion

    //region ISubscriptionChangeListener Members

    public void shutdown()
    {
        // Adding the permit makes isShutDown true at once, so notify and processNotification start
        // storing notifications as pending. The agent is shut down only if initialization got far
        // enough to create it.
        shuttingDown.release();
        if (pendingNotificationDeliveryAgent != null)
            pendingNotificationDeliveryAgent.shutdown();
    }

    private boolean isShutDown()
    {
        // Reads the permit count without taking a permit, so repeated checks do not consume the
        // shutdown signal.
        return shuttingDown.availablePermits() > 0;
    }

    public void notify(SubscriptionInfo subscription, String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties)
    {
         // Throws InvalidOperationException until isInit is true. After shutdown, notifications
         // skip the queue and go straight to the pending store.
         if(! isInit())
             throw new   InvalidOperationException(errorMessage);
        if (isShutDown())
        {
            addToPendingNotifications(subscription, indicationType, indicationProperties, sourceInstanceProperties);
        }
        else
            taskQueue.add(new Notification(subscription, indicationType, indicationProperties, sourceInstanceProperties));
    }

    /**
     * Serializes both bags to XML with Serializer.XMLSerializer, storing a null source bag as
     * null, and wraps any serialization error in a RuntimeException. It writes the row with the
     * current time, then marks the subscription as failed, so that subscription's next
     * notification and the retry thread both go through pending delivery first.
     */
    private void addToPendingNotifications(SubscriptionInfo subscription, String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties)
    {
        PendingNotification pendingNotification = new PendingNotification();
        pendingNotification.setIndicationType(indicationType);
        try {
            pendingNotification.setIndicationProperties(Serializer.XMLSerializer.objectToXml(PropertyBag.class,indicationProperties));
            pendingNotification.setSourceInstanceProperties(sourceInstanceProperties == null ? null : Serializer.XMLSerializer.objectToXml(PropertyBag.class,sourceInstanceProperties));
        } catch (Exception e) {
            throw new RuntimeException("Error in Serialization of addToPendingNotifications()",e);
        }
        pendingNotification.setSubscriptionId(subscription.getId());
        pendingNotification.setCreated(new Date());

        changeBrokerDAL.insertPendingNotification(pendingNotification);
        failedSubscriptions.add(subscription);
    }

    public void subscriptionRemoved(SubscriptionRemovedArgs removedArgs)
    {
        // Removing the id keeps the subscription out of later snapshots, so the retry loop stops
        // retrying it.
        failedSubscriptions.remove(removedArgs.getSubscriptionId());
    }

    //endregion

    //region ITaskQueueExceptionHAndlerListener<Notification> Members

    public void onUnhandledException(Notification notification, Exception ex)
    {
        // This handler only logs and stores nothing itself.
        log.error("Unhandled exception occurred delivering notification. SubscriptionId: {}, Endpoint: {}, IndicationType: {}",
        notification.getSubscription().getId(), notification.getSubscription().getEndpointAddress(), notification.getIndicationType(), ex);
    }

    //endregion
}
