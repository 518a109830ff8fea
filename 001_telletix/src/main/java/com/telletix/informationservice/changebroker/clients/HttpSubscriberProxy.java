package com.telletix.informationservice.changebroker.clients;

import com.telletix.data.addons.PropertyBag;
import com.telletix.informationservice.changebroker.pubsub.INotificationSubscriber;
import com.telletix.informationservice.changebroker.util.DeliveryAgent;

public class HttpSubscriberProxy implements INotificationSubscriber, ISubscriberProxy {
    @Override
    public void openNewConnection(DeliveryAgent.NewConnectionInfo newConnectionInfo) {

    }

    @Override
    public void onIndication(String subscriptionId, String indicationType, PropertyBag indicationProperties,
                             PropertyBag sourceInstanceProperties) {

    }
}
