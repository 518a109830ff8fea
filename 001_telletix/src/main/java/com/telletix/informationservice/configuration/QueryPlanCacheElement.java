/*
 * Holds two query plan cache settings as plain properties with no validation: an enabled flag and
 * a maximum query count, defaulting to false and 0.
 */
package com.telletix.informationservice.configuration;

/**
 * Config helper.
 */
public class QueryPlanCacheElement {
    private boolean enabled;

    /**
     * true to enable; false to disable
     */
    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean getEnabled() {
        return enabled;
    }

    private int maxQueries;

    public void setMaxQueries(int value) {
        maxQueries = value;
    }

    public int getMaxQueries() {
        return maxQueries;
    }
}
