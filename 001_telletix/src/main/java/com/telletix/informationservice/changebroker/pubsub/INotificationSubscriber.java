/*
 * Callback contract that receives one indication, identified by id and type, with property bags
 * for the indication and for its source instance.
 */
package com.telletix.informationservice.changebroker.pubsub;

import com.telletix.data.addons.PropertyBag;

public interface INotificationSubscriber {

	public void onIndication(String id, String type, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties);
}
