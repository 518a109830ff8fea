package com.telletix.informationservice.configuration;

/**
 * Config helper.
 */
public class QueryPlanCacheElement {
    private boolean valEnabled;

    /**
     * true to enable; false to disable
     */
    public void setEnabled(boolean value) {
        valEnabled = value;
    }

    public boolean getEnabled() {
        return valEnabled;
    }

    private int valMaxQueries;

    public void setMaxQueries(int value) {
        valMaxQueries = value;
    }

    public int getMaxQueries() {
        return valMaxQueries;
    }
}
