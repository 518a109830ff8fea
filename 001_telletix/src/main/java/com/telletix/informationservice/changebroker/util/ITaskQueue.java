/*
 * Queue of work items of type T that is started explicitly, accepts single items or batches, can
 * be cancelled synchronously or asynchronously while handing back items, and reports item failures
 * to listeners.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.data.util.Action;

public interface ITaskQueue<T> {
    

    long getCount();
    void start();
    void add(T item);
    void add(Iterable<T> items);
    void cancelAsync(Action<Iterable<T>> onCancellationComplete);
    Iterable<T> cancel();
    
    void addExceptionHandler(ITaskQueueExceptionHandlerListener<T> handler);
    void removeExceptionHandler(ITaskQueueExceptionHandlerListener<T> handler);

    
}
