/*
 * Receives the queued item that failed and the exception it raised.
 */
package com.telletix.informationservice.changebroker.util;

public interface ITaskQueueExceptionHandlerListener<T> {

    void onUnhandledException(T item, Exception exception);
}
