/*
 * Builds the per-endpoint throttles that DeliveryAgent uses. Each ExecuteAfterDuration wraps an
 * action that opens a connection according to the transport binding, waits
 * MillisecondsBeforeRetryingFailedEndpointConnection (3000 ms) between attempts, and reads the
 * wall clock through a callback.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.data.util.Action;
import com.telletix.data.util.Callback;
import com.telletix.informationservice.changebroker.clients.DefaultSubscriberProxy;
import com.telletix.informationservice.changebroker.clients.HttpSubscriberProxy;

import java.time.Duration;
import java.time.ZonedDateTime;

/**
 * The Class DeliveryAgentFactory.
 * This class implements the methods that comes from IDeliveryAgentFactory
 * and creates ExecuteAfterDuration instances that open new connections.
 */
public class DeliveryAgentFactory implements IDeliveryAgentFactory {

    /**
     * Method to create object for ExecuteAfterDuration 
     */
    @Override
    public ExecuteAfterDuration<DeliveryAgent.NewConnectionInfo> createExecuteAfterDurationInstance() {
        // Each call creates a new instance, so throttles never share their last-execution time.
        return new ExecuteAfterDuration<DeliveryAgent.NewConnectionInfo>(new Action<DeliveryAgent.NewConnectionInfo>(){
            @Override
            public void invoke(DeliveryAgent.NewConnectionInfo newConnection) {
                openNewConnection(newConnection);
            }
        }, Duration.ofMillis(PubSubSettings.MillisecondsBeforeRetryingFailedEndpointConnection),
        // using a delegate allows us to inject arbitrary DateTime values
        // during unittests
        new Callback<ZonedDateTime>(){
            
            @Override 
            public ZonedDateTime invoke(){
                return ZonedDateTime.now();
            }
        });
        
        
    }

    private void openNewConnection(DeliveryAgent.NewConnectionInfo newConnectionInfo) {
    	// A null binding makes this switch throw NullPointerException.
    	switch (newConnectionInfo.binding) {
        case Soap1_1: 
        	// A new SOAP 1.1 proxy is created for each attempt.
        	new DefaultSubscriberProxy().openNewConnection(newConnectionInfo);
            break;
        case Http: 
        {
        	// An Http proxy already attached to this NewConnectionInfo is reused; otherwise a new
        	// one is created and attached before the connection is opened.
        	if (newConnectionInfo.proxyConnection == null)
        	{
        		HttpSubscriberProxy httpSubscriberProxy = new HttpSubscriberProxy();
        		newConnectionInfo.proxyConnection = httpSubscriberProxy;
        	}
        	newConnectionInfo.proxyConnection.openNewConnection(newConnectionInfo);
            break;
        }
        default:
        	// Other bindings do nothing, which leaves subscriber unset, so DeliveryAgent reports
        	// that no connection was obtained.
        	break;
    	}
    }



}
