package com.telletix.informationservice.simpleclient;

/**
 * Encapsulates subscription result data.
 * 
 */
public class SwisSubscriptionResult {

	/**
	 * Both IDs are set once in the constructor and not checked for null, so either getter may
	 * return null.
	 */
	private final String subscriptionId;
	private final String fullSubscriptionId;

	/**
	 * @param subscriptionId
	 *            SwisID of the subscription
	 * @param fullSubscriptionId
	 *            fully qualified SubscriptionID
	 */
	public SwisSubscriptionResult(String subscriptionId,
			String fullSubscriptionId) {
		this.subscriptionId = subscriptionId;
		this.fullSubscriptionId = fullSubscriptionId;
	}

	/**
	 * @return SwisID of the subscription
	 */
	public String getSubscriptionId() {
		return subscriptionId;
	}

	/**
	 * @return fully qualified SubscriptionID
	 */
	public String getFullSubscriptionId() {
		return fullSubscriptionId;
	}
}
