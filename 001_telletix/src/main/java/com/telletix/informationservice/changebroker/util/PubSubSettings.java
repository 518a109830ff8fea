/*
 * Fixed timing and size limits for the publish/subscribe layer, each unit given in its name: 3000
 * ms before retrying a failed endpoint, 120 minutes, 1200 seconds (20 minutes), 1440 minutes (one
 * day) and 2880 minutes (two days).
 */
package com.telletix.informationservice.changebroker.util;

public class PubSubSettings {
    public static final int MillisecondsBeforeRetryingFailedEndpointConnection = 3000;
    public static final int MinutesBeforeGroomSubscriptionCheck   =  60 * 2;
    public static final int SecondsBeforeGroomPendingNoticationCheck   =  60 * 20;
    
    public static final int MinutesUntilFailingSubscriptionsGroomed = 60 * 24;
    public static final int GroomPendingNotificationsInExcessOf = 1000;
    public static final int MinutesUntilPendingNotificationsGroomed =  2880;

    public static final int NotificationDeliveryTaskCount = 5;

    public static final long SecondsBeforePendingNotificationDeliveryCheck = 10;


}
