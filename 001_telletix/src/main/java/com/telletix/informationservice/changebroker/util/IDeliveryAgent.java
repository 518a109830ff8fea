/*
 * Sends one indication to a subscription's endpoint, or checks that a connection to it can be
 * opened; both methods report success.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.data.addons.PropertyBag;

public interface IDeliveryAgent {

    boolean deliver(SubscriptionInfo subscription, String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties);
    
    boolean ensureEndpointIsListening(SubscriptionInfo subscription);
}
