/*
 * Carries the details of a removed subscription: its id, its endpoint address, and whether it was
 * the last subscription for that endpoint.
 */
package com.telletix.informationservice.changebroker;

import java.util.UUID;

public class SubscriptionRemovedArgs {
    private UUID subscriptionId;
    /**
     * Unlike subscriptionId, this field and lastSubscriptionForEndpoint are public. They can be
     * written directly without going through their setters.
     */
    public String endpointAddress;
    public boolean lastSubscriptionForEndpoint;

    public UUID getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(UUID subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getEndpointAddress() {
        return endpointAddress;
    }

    public void setEndpointAddress(String endpointAddress) {
        this.endpointAddress = endpointAddress;
    }

    public boolean isLastSubscriptionForEndpoint() {
        return lastSubscriptionForEndpoint;
    }

    public void setLastSubscriptionForEndpoint(boolean lastSubscriptionForEndpoint) {
        this.lastSubscriptionForEndpoint = lastSubscriptionForEndpoint;
    }
}
