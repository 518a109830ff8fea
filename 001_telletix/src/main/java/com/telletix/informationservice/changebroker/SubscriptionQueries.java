/*
 * Holds the SQL text used for subscriptions, their tags and their pending notifications, and hands
 * each statement out through a static getter. The select statements alias lowercase columns to
 * camelCase result labels, such as endpointAddress and failedDeliveryAttempts, while
 * firstCurrentFailure, query, description and binding keep their own names. Every statement takes
 * JDBC "?" parameters except the excess-deletion one, which carries a "%d" format slot.
 */
package com.telletix.informationservice.changebroker;

public class SubscriptionQueries {
    private static final String
            subscriptionsQuery = "SELECT id,endpointaddress as endpointAddress,query,lastsuccessfuldelivery as lastSuccessfulDelivery," +
            "faileddeliveryattempts as failedDeliveryAttempts,firstCurrentFailure,description,authorizationtoken as authorizationToken,credentialtype as credentialType," +
            "dataformat as dataFormat,binding FROM subscriptions",
            subscriptionsWithPendingNotificationsQuery = "SELECT id,endpointaddress as endpointAddress,query,lastsuccessfuldelivery as lastSuccessfulDelivery," +
                    "faileddeliveryattempts as failedDeliveryAttempts,firstCurrentFailure,description,authorizationtoken as authorizationToken,credentialtype as credentialType," +
                    "dataformat as dataFormat,binding FROM subscriptions AS subscription WHERE EXISTS (SELECT * FROM pendingnotifications WHERE subscriptionid = subscription.id)",
            subscriptionsTagsQuery = "SELECT id,endpointaddress as endpointAddress,query,lastsuccessfuldelivery as lastSuccessfulDelivery," +
                    "faileddeliveryattempts as failedDeliveryAttempts,firstCurrentFailure,description,authorizationtoken as authorizationToken,credentialtype as credentialType," +
                    "dataformat as dataFormat,binding FROM subscriptions AS subscription WHERE EXISTS (SELECT * FROM subscriptiontags WHERE subscriptionid = subscription.id AND tag = ?)",
            subscriptionInsertQuery = "INSERT INTO subscriptions (id,endpointaddress,query,lastsuccessfuldelivery,faileddeliveryattempts,firstCurrentFailure,description,authorizationtoken," +
                    "credentialtype,dataformat,binding) VALUES (?,?,?,?,?,?,?,?,?,?,?)", pendingNotificationsForSubscriptionQuery =
                    "SELECT id,subscriptionid as subscriptionId,indicationtype as indicationType," +
                            "indicationproperties as indicationProperties,sourceinstanceproperties as sourceInstanceProperties,created" +
                            " FROM pendingnotifications WHERE subscriptionid = ? ORDER BY id",
            pendingInsertionQuery = "INSERT INTO pendingnotifications (subscriptionid,indicationtype,indicationproperties,sourceinstanceproperties,created) " +
                    "VALUES(?,?,?,?,?)",
            subscriptionTagsInsertQuery = "INSERT INTO subscriptiontags (subscriptionid,tag) VALUES (?,?)",
            updateSubscriptionWithCurrentDate = "UPDATE subscriptions SET lastsuccessfuldelivery = (CURRENT_TIMESTAMP at time zone 'UTC')," +
                    " faileddeliveryattempts = 0, firstCurrentFailure = NULL WHERE id = ? ",
            updateSubscriptionWithFailedAttempts = "UPDATE subscriptions SET " +
                    "faileddeliveryattempts = faileddeliveryattempts + 1, " +
                    "firstCurrentFailure = (CASE WHEN firstCurrentFailure IS NULL THEN (CURRENT_TIMESTAMP at time zone 'UTC') ELSE firstCurrentFailure END) WHERE id = ? ",
            countOfPendingNotifications = "SELECT COUNT(*) as count FROM pendingnotifications",
            deletePendingNotifications = "DELETE FROM pendingnotifications WHERE id = ? ",
            deletePendingNotificationsForSubscriptions = "DELETE FROM pendingnotifications WHERE subscriptionid= ? ",
            deleteExcessiveNotifications = "DELETE FROM pendingnotifications WHERE id IN (SELECT id FROM pendingnotifications ORDER BY created desc LIMIT %d )";

    /**
     * Returns every subscription with no filter. The column list and aliases are the same as in
     * the pending-notification and tag queries.
     */
    public static String getSubscriptionsQuery() {
        return subscriptionsQuery;
    }

    /**
     * Selects subscriptions that have at least one pending notification. EXISTS returns each such
     * subscription once, even when it has many pending rows.
     */
    public static String getSubscriptionsWithPendingNotificationsQuery() {
        return subscriptionsWithPendingNotificationsQuery;
    }

    /**
     * Takes one parameter, the tag, and returns each subscription that has a matching row in
     * subscriptiontags.
     */
    public static String getSubscriptionsTagsQuery() {
        return subscriptionsTagsQuery;
    }

    /**
     * Takes eleven parameters bound in this column order: id, endpoint address, query, last
     * successful delivery, failed attempts, first current failure, description, authorization
     * token, credential type, data format and binding.
     */
    public static String getSubscriptionInsertQuery() {
        return subscriptionInsertQuery;
    }

    /**
     * Takes a subscription id and orders its pending notifications by id, so readers get them in
     * ascending id order.
     */
    public static String getPendingNotificationsForSubscriptionQuery() {
        return pendingNotificationsForSubscriptionQuery;
    }

    /**
     * Binds five values: subscription id, indication type, indication properties, source instance
     * properties and created. The id column is left out of the insert.
     */
    public static String getPendingInsertionQuery() {
        return pendingInsertionQuery;
    }

    public static String getSubscriptionTagsInsertQuery() {
        return subscriptionTagsInsertQuery;
    }

    /**
     * Records a success for the id given. It stamps the current UTC time, sets failed attempts
     * back to 0 and clears firstCurrentFailure, which ends the current failure streak.
     */
    public static String getUpdateSubscriptionWithCurrentDate() {
        return updateSubscriptionWithCurrentDate;
    }

    /**
     * Adds one to the failed attempts and sets firstCurrentFailure only while it is null. This
     * keeps the start of the streak: failures at T1 and then T2 leave the count at 2 and
     * firstCurrentFailure at T1 until a success resets it.
     */
    public static String getUpdateSubscriptionWithFailedAttempts() {
        return updateSubscriptionWithFailedAttempts;
    }

    public static String getCountOfPendingNotifications() {
        return countOfPendingNotifications;
    }

    public static String getDeletePendingNotifications() {
        return deletePendingNotifications;
    }

    public static String getDeletePendingNotificationsForSubscriptions() {
        return deletePendingNotificationsForSubscriptions;
    }

    /**
     * The text holds "%d" rather than "?", so callers must format a count into it first. The
     * subquery sorts by created descending, so formatting with 100 deletes the 100 most recently
     * created pending rows.
     */
    public static String getDeleteExcessiveNotifications() {
        return deleteExcessiveNotifications;
    }
}
