package com.telletix.data.subscriptionswql.ast;

/**
 * A parsed subscription query.
 */
public abstract class SubscriptionQuery {
}
