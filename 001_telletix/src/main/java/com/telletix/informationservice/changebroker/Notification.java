/*
 * Immutable value pairing one cached subscription with one reported indication: its type, its
 * properties, and the properties of the source instance. All four fields are final and set only by
 * the constructor. The getters return the same PropertyBag references that were passed in, so
 * later changes to those bags stay visible through it.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.addons.PropertyBag;
import com.telletix.informationservice.changebroker.util.SubscriptionInfo;

final class Notification {
  private final SubscriptionInfo subscription;

  private final String indicationType;

  private final PropertyBag indicationProperties;

  private final PropertyBag sourceInstanceProperties;
  
  public SubscriptionInfo getSubscription() {
      return subscription;
  }
  
    public String getIndicationType() {
      return indicationType;
    }

    public PropertyBag getIndicationProperties() {
      return indicationProperties;
    }

    public PropertyBag getSourceInstanceProperties() {
      return sourceInstanceProperties;
    }
  
  public Notification(SubscriptionInfo subscriptionInfo, String indication, PropertyBag properties, PropertyBag sourceProperties) {
    subscription = subscriptionInfo;
    indicationType = indication;
    indicationProperties = properties;
    sourceInstanceProperties = sourceProperties;
  }
}
