package com.telletix.informationservice.simpleclient;

import java.util.Map;

/**
 * Mutable holder for the parameters of an indication notification. Every field starts null, and no
 * setter checks or copies its argument, so the maps are stored by reference.
 */
public class OrionIndicationParams {

    /** ID of the subscription that generated the indication */
	private String subscriptionId;
    /** FQDN of the indication entity */
	private String indicationType;
    /** additional indication properties (optional) */
	private Map<String, Object> indicationProperties;
    /** (partial) source instance properties specified in subscription query */
	private Map<String, Object> sourceInstanceProperties;

    /** ID of the subscription that generated the indication */
	public String getSubscriptionId() {
		return subscriptionId;
	}

    /** ID of the subscription that generated the indication */
	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

    /** FQDN of the indication entity */
	public String getIndicationType() {
		return indicationType;
	}

    /** FQDN of the indication entity */
	public void setIndicationType(String indicationType) {
		this.indicationType = indicationType;
	}

    /** additional indication properties (optional) */
	public Map<String, Object> getIndicationProperties() {
		// Returns the stored map itself, so changes made through it also change this object.
		return indicationProperties;
	}

    /** additional indication properties (optional) */
	public void setIndicationProperties(Map<String, Object> indicationProperties) {
		this.indicationProperties = indicationProperties;
	}

    /** (partial) source instance properties specified in subscription query */
	public Map<String, Object> getSourceInstanceProperties() {
		return sourceInstanceProperties;
	}

    /** (partial) source instance properties specified in subscription query */
	public void setSourceInstanceProperties(Map<String, Object> sourceInstanceProperties) {
		this.sourceInstanceProperties = sourceInstanceProperties;
	}
}
