/*
 * Prepares a delivery proxy from connection information before any notification is sent.
 */
package com.telletix.informationservice.changebroker.clients;

import com.telletix.informationservice.changebroker.util.DeliveryAgent;

public interface ISubscriberProxy {
    void openNewConnection(DeliveryAgent.NewConnectionInfo newConnectionInfo);
}
