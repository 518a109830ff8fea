package com.telletix.data.addons;

/**
 * Receives indications to deliver to subscribers.
 */
public interface IIndicationReporter {
	void reportIndication(String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties);
}
