/*
 * Holds a volatile cancel flag that one thread sets and others poll; once set, it stays set.
 */
package com.telletix.informationservice.changebroker;

public class CancellationToken {
    private volatile boolean cancel;
    
    public boolean isCancelled() {
        return cancel;
    }
    
    public void cancel() {
        cancel = true;
    }
}
