/*
 * Clears out failing subscriptions and their backlog of pending notifications. Each kind of
 * grooming has a public method that passes its GroomingInfo to an ExecuteAfterDuration built with
 * its own interval and the now clock, and a forced method that grooms at once. Both forced paths
 * first load the failed subscriptions into the shared GroomingInfo. Subscription grooming removes
 * subscriptions that have been failing too long. Notification grooming deletes old pending
 * notifications of failed subscriptions, then trims the total pending count to a ceiling.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.util.Action;
import com.telletix.data.util.Callback;
import com.telletix.data.util.IterableUtils;
import com.telletix.informationservice.changebroker.util.ExecuteAfterDuration;
import com.telletix.informationservice.changebroker.util.GroomingInfo;
import com.telletix.informationservice.changebroker.util.PubSubSettings;
import com.telletix.informationservice.changebroker.util.SubscriptionInfo;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroomingManager {

    private static final Logger log = LoggerFactory.getLogger(GroomingManager.class);

    private final IChangeBrokerDAL changeBrokerDAL;
    private final ISubscriptionManager subscriptionManager;
    /**
     * Each runner calls the matching forced method; groomSubscriptions and groomNotifications go
     * through these.
     */
    private final ExecuteAfterDuration<GroomingInfo> subscriptionGrooming;
    private final ExecuteAfterDuration<GroomingInfo> notificationGrooming;
    /**
     * Thresholds: the two intervals, the minutes a subscription may keep failing, the ceiling on
     * pending notifications, and the age in minutes after which pending notifications are deleted.
     */
    private int minutesBeforeGroomSubscriptionCheck;
    private int secondsBeforeGroomPendingNoticationCheck;
    private int minutesUntilFailingSubscriptionsGroomed;
    private int groomPendingNotificationsInExcessOf;
    private int minutesUntilPendingNotificationsGroomed;
    /**
     * Clock handed to both runners; the age check in forcedGroomSubscriptions reads the system
     * clock directly instead.
     */
    private Callback<ZonedDateTime> now;
    
    
        /**
         * Takes every threshold from PubSubSettings; the other constructor takes them as arguments
         * and otherwise builds the same runners.
         */
        public GroomingManager(IChangeBrokerDAL dal, ISubscriptionManager manager) {
        changeBrokerDAL = dal;
        subscriptionManager = manager;

        // Default
        minutesBeforeGroomSubscriptionCheck = PubSubSettings.MinutesBeforeGroomSubscriptionCheck;  //120 min
        secondsBeforeGroomPendingNoticationCheck = PubSubSettings.SecondsBeforeGroomPendingNoticationCheck; //20 min
        minutesUntilFailingSubscriptionsGroomed = PubSubSettings.MinutesUntilFailingSubscriptionsGroomed; //24 hours
        groomPendingNotificationsInExcessOf = PubSubSettings.GroomPendingNotificationsInExcessOf; //1000 pending notifications
        minutesUntilPendingNotificationsGroomed = PubSubSettings.MinutesUntilPendingNotificationsGroomed; //48 hours
        
        now = new Callback<ZonedDateTime>() {
            @Override
            public ZonedDateTime invoke() {
                return ZonedDateTime.now();
            }
        };

        // The subscription interval is in minutes and the notification interval below in seconds,
        // matching how each setting is named.
        Duration timeSpanMinutesBeforeGroomingSubscriptions = Duration.ofMinutes(minutesBeforeGroomSubscriptionCheck);
        subscriptionGrooming = new ExecuteAfterDuration<GroomingInfo>(new Action<GroomingInfo>() {
            @Override
            public void invoke(GroomingInfo groomingInfo) {
                forcedGroomSubscriptions(groomingInfo);
            }
        }, timeSpanMinutesBeforeGroomingSubscriptions, now);
        log.debug("Grooming Subscriptions frequency: {} ",timeSpanMinutesBeforeGroomingSubscriptions);
        
        Duration timeSpanSecondsBeforeGroomingNotications = Duration.ofSeconds(secondsBeforeGroomPendingNoticationCheck);
        notificationGrooming = new ExecuteAfterDuration<GroomingInfo>(new Action<GroomingInfo>() {
            @Override
            public void invoke(GroomingInfo groomingInfo) {
                forcedGroomNotifications(groomingInfo);
            }
        }, timeSpanSecondsBeforeGroomingNotications, now);        
        log.debug("Grooming Notifications frequency: {} ",timeSpanSecondsBeforeGroomingNotications);
    }
    
    public GroomingManager(IChangeBrokerDAL dal, ISubscriptionManager manager, int minsBeforeGroomSubscriptionCheck, int secsBeforeGroomPendingNoticationCheck, int minsUntilFailingSubscriptionsGroomed, int groomPendingNotificationsInExcess, int minsUntilPendingNotificationsGroomed) {
        changeBrokerDAL = dal;
        subscriptionManager = manager;

        minutesBeforeGroomSubscriptionCheck = minsBeforeGroomSubscriptionCheck;
        secondsBeforeGroomPendingNoticationCheck = secsBeforeGroomPendingNoticationCheck; 
        minutesUntilFailingSubscriptionsGroomed = minsUntilFailingSubscriptionsGroomed; 
        groomPendingNotificationsInExcessOf = groomPendingNotificationsInExcess; 
        minutesUntilPendingNotificationsGroomed = minsUntilPendingNotificationsGroomed; 
        
        now = new Callback<ZonedDateTime>() {
            @Override
            public ZonedDateTime invoke() {
                return ZonedDateTime.now();
            }
        };

        Duration timeSpanMinutesBeforeGroomingSubscriptions = Duration.ofMinutes(minutesBeforeGroomSubscriptionCheck);
        subscriptionGrooming = new ExecuteAfterDuration<GroomingInfo>(new Action<GroomingInfo>() {
            @Override
            public void invoke(GroomingInfo groomingInfo) {
                forcedGroomSubscriptions(groomingInfo);
            }
        }, timeSpanMinutesBeforeGroomingSubscriptions, now);
        log.debug("Grooming Subscriptions frequency: {} ",timeSpanMinutesBeforeGroomingSubscriptions);
        
        Duration timeSpanSecondsBeforeGroomingNotications = Duration.ofSeconds(secondsBeforeGroomPendingNoticationCheck);
        notificationGrooming = new ExecuteAfterDuration<GroomingInfo>(new Action<GroomingInfo>() {
            @Override
            public void invoke(GroomingInfo groomingInfo) {
                forcedGroomNotifications(groomingInfo);
            }
        }, timeSpanSecondsBeforeGroomingNotications, now);        
        log.debug("Grooming Notifications frequency: {} ",timeSpanSecondsBeforeGroomingNotications);
    }
    
    /**
     * Hands the info to the subscription runner and returns whatever it reports.
     */
    public boolean groomSubscriptions(GroomingInfo groomingInfo) {
        return subscriptionGrooming.execute(groomingInfo);
    }

    public boolean groomNotifications(GroomingInfo groomingInfo) {
        return notificationGrooming.execute(groomingInfo);
    }

    /**
     * A subscription is removed only once its first current failure plus the allowed minutes lies
     * in the past. For example, a first failure at 10:00 UTC with 1440 minutes allowed makes it
     * removable after 10:00 the next day. Subscriptions with no failure time are kept.
     */
    public void forcedGroomSubscriptions(GroomingInfo groomingInfo) {
        ensureFailedSubscriptionsAreQueried(groomingInfo);

        List<Subscription> failedSubscriptions = groomingInfo.getFailedSubscriptions();

        for (Subscription subscription : failedSubscriptions) {
            boolean groomBasedOnFirstCurrentFailure = false;
            ZonedDateTime firstCurrentFailure = subscription.getFirstCurrentFailure();
            if(firstCurrentFailure != null)
            {
                ZonedDateTime groomFailingSubscriptionAt = firstCurrentFailure.plusMinutes(minutesUntilFailingSubscriptionsGroomed);
                // isBefore compares instants, so the zone stored in firstCurrentFailure does not
                // change the result.
                groomBasedOnFirstCurrentFailure = groomFailingSubscriptionAt.isBefore(ZonedDateTime.now(ZoneOffset.UTC));
            }   
            int pendingNotificationsDeleted = 0;
            if (groomBasedOnFirstCurrentFailure)
            {
                // The return value is logged below as the number of pending notifications removed
                // with the subscription.
                pendingNotificationsDeleted = subscriptionManager.removeSubscription(subscription.getId().toString());
            }
            log.warn("Subscription {} has been groomed along with all of its {} pending notifications.",subscription.getId(),pendingNotificationsDeleted);
        }
    }

    /**
     * Old notifications are deleted before the ceiling is applied, so the count used for trimming
     * already excludes them.
     */
    public void forcedGroomNotifications(GroomingInfo groomingInfo) {
        ensureFailedSubscriptionsAreQueried(groomingInfo);
        groomOldNotifications(groomingInfo.getFailedSubscriptions());
        groomExcessiveNotifications();
    }
    
    /**
     * Loads the failed subscriptions from the DAL by the ids in the failed infos, only when no
     * list is set yet, so both grooming passes on one GroomingInfo share a single query. The
     * failed infos must be non-null when the list is missing.
     */
    private void ensureFailedSubscriptionsAreQueried(GroomingInfo groomingInfo) {
        if (groomingInfo.getFailedSubscriptions() == null) {
            List<UUID> subscriptionIds = new ArrayList<UUID>();
            List<SubscriptionInfo> failedSubscriptionInfos = groomingInfo.getFailedSubscriptionInfos();
            for(SubscriptionInfo info: failedSubscriptionInfos) {
                subscriptionIds.add(info.getId());
            }

            Iterable<Subscription> actualSubscriptions = changeBrokerDAL.getSubscriptions(subscriptionIds);

            groomingInfo.setFailedSubscriptions(IterableUtils.toList(actualSubscriptions));
        }
    }

    /**
     * For example, 1250 pending with a ceiling of 1000 deletes 250; a total equal to the ceiling
     * deletes nothing.
     */
    private void groomExcessiveNotifications() {
        int totalNotifications = changeBrokerDAL.getCountOfPendingNotifications();

        if (totalNotifications > groomPendingNotificationsInExcessOf) {
            int notificationsToDelete = totalNotifications - groomPendingNotificationsInExcessOf;
            changeBrokerDAL.deleteExcessiveNotifications(notificationsToDelete);
            log.warn("The Change Broker has groomed {} pending notifications because the total notifications exceeded {}.",notificationsToDelete, groomPendingNotificationsInExcessOf);
        }
    }

    /**
     * A null list is skipped. Each failed subscription loses pending notifications older than the
     * configured minutes, and a warning is logged only when some were deleted.
     */
    private void groomOldNotifications(List<Subscription> failedSubscriptions) {
        if (failedSubscriptions != null) {
            for (Subscription subscription : failedSubscriptions) {
                int notificationsDeleted = changeBrokerDAL.deletePendingNotifications(subscription.getId(), minutesUntilPendingNotificationsGroomed);

                if (notificationsDeleted > 0) {
                    log.warn("The Change Broker has groomed {} undeliverable notification that are older than {} destined for endpoint: {} ",notificationsDeleted, Duration.ofMinutes(minutesUntilPendingNotificationsGroomed),subscription.getEndpointAddress());
                }
            }
        }
    }
}
