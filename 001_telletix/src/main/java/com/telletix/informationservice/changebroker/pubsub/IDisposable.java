/*
 * Declares one no-argument, no-result dispose operation for implementers to provide.
 */
package com.telletix.informationservice.changebroker.pubsub;

public interface IDisposable {

    void dispose();
}
