/*
 * Generic one-method function that maps an input item to a result and may throw any Throwable.
 */
package com.telletix.informationservice.changebroker.subscriptionprovider;

public interface SubscriptionCreateFunc<T, R> {
    R process(T item) throws Throwable;
}
