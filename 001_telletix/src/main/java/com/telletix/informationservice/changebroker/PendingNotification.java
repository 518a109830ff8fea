package com.telletix.informationservice.changebroker;

import java.util.Date;
import java.util.UUID;

/**
 * One undelivered notification. Both property bags are held as XML text, and
 * sourceInstanceProperties may be null. addToPendingNotifications leaves id at its default 0;
 * created records the time the delivery failed.
 */
public class PendingNotification
{
    private UUID subscriptionId;
    private String indicationType;
    private String indicationProperties;
    private String sourceInstanceProperties;
    private Date created;

    private int id;

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the subscriptionId
     */
    public UUID getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * @param subscriptionId the subscriptionId to set
     */
    public void setSubscriptionId(UUID subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * @return the indicationType
     */
    public String getIndicationType() {
        return indicationType;
    }

    /**
     * @param indicationType the indicationType to set
     */
    public void setIndicationType(String indicationType) {
        this.indicationType = indicationType;
    }

    /**
     * @return the indicationProperties
     */
    public String getIndicationProperties() {
        return indicationProperties;
    }

    /**
     * @param indicationProperties the indicationProperties to set
     */
    public void setIndicationProperties(String indicationProperties) {
        this.indicationProperties = indicationProperties;
    }

    /**
     * @return the sourceInstanceProperties
     */
    public String getSourceInstanceProperties() {
        return sourceInstanceProperties;
    }

    /**
     * @param sourceInstanceProperties the sourceInstanceProperties to set
     */
    public void setSourceInstanceProperties(String sourceInstanceProperties) {
        this.sourceInstanceProperties = sourceInstanceProperties;
    }

    /**
     * @return the created
     */
    public Date getCreated() {
        return created;
    }

    /**
     * @param created the created to set
     */
    public void setCreated(Date created) {
        this.created = created;
    }
}
