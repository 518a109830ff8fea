package com.telletix.informationservice.client.pubsub;

import telletix.informationservice.contract.Dictionary;

/**
 * Sends OnIndication SOAP calls to a subscriber endpoint.
 */
public class NotificationSubscriberClient {

	private final String address;
	private final String userName;
	private final String password;
	private final String soapVersion;

	public NotificationSubscriberClient(String address, String userName, String password, String soapVersion) {
		this.address = address;
		this.userName = userName;
		this.password = password;
		this.soapVersion = soapVersion;
	}

	public void onIndication(String subscriptionId, String indicationType, Dictionary indicationProperties,
			Dictionary sourceInstanceProperties) {
		throw new UnsupportedOperationException("see issue: Change broker: subscriptions in PostgreSQL, matching and notification delivery");
	}
}
