/*
 * Delivers indications over SOAP. openNewConnection builds a SOAPNotificationSubscriber for the
 * endpoint, and onIndication forwards each notification to it unchanged. openNewConnection must
 * run first, because until then client is null and onIndication fails with a NullPointerException.
 */
package com.telletix.informationservice.changebroker.clients;

import com.telletix.data.addons.PropertyBag;
import com.telletix.informationservice.changebroker.TransportBinding;
import com.telletix.informationservice.changebroker.pubsub.INotificationSubscriber;
import com.telletix.informationservice.changebroker.util.DeliveryAgent;
import com.telletix.informationservice.changebroker.util.SOAPNotificationSubscriber;

public class DefaultSubscriberProxy implements INotificationSubscriber, ISubscriberProxy {
    private SOAPNotificationSubscriber client;

    public SOAPNotificationSubscriber getClient() {
        return client;
    }

    @Override
    public void openNewConnection(DeliveryAgent.NewConnectionInfo newConnectionInfo) {
        // When credentials are null, the user name and password are passed as null. The SOAP
        // version is "1.1" only for Soap1_1; any other binding, null included, gets "1.2".
        client = new SOAPNotificationSubscriber(newConnectionInfo.endPointAddress,
                newConnectionInfo.credentials == null ? null : newConnectionInfo.credentials.getUserName(),
                newConnectionInfo.credentials == null ? null : newConnectionInfo.credentials.getPassword(),
                newConnectionInfo.binding == TransportBinding.Soap1_1 ? "1.1" : "1.2");
        // Writes this proxy back into the connection info, which is how the caller gets the
        // subscriber it will deliver through.
        newConnectionInfo.subscriber = this;
    }

    @Override
    public void onIndication(String subscriptionId, String indicationType, PropertyBag indicationProperties,
                             PropertyBag sourceInstanceProperties) {
        client.onIndication(subscriptionId, indicationType, indicationProperties, sourceInstanceProperties);
    }
}
