/*
 * Creates the throttled connection-opening actions that DeliveryAgent keeps for each endpoint.
 */
package com.telletix.informationservice.changebroker.util;

public interface IDeliveryAgentFactory  {
	public ExecuteAfterDuration<DeliveryAgent.NewConnectionInfo> createExecuteAfterDurationInstance();
}
