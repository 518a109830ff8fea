package com.telletix.informationservice.changebroker.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Handle on a queued work item's outcome. Both getters block. The timed one throws
 * TimeoutException if the item is not done in time, and a task failure arrives wrapped in
 * ExecutionException.
 */
public interface IWorkItemResult<T> {

    /**
     * Gets the result of the workitem blocking till the workitem completes execution.
     * 
     * @return DeliveryResult
     * @throws ExecutionException 
     * @throws InterruptedException 
     */
    public abstract T getDeliveryResult() throws InterruptedException, ExecutionException;

    /**
     * Gets the result of the workitem blocking till the workitem completes execution or till the time out completes
     * 
     * @return DeliverResult
     * @throws ExecutionException 
     * @throws InterruptedException 
     * @throws TimeoutException 
     */
    public abstract T getDeliveryResult(long timeOut, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException;

}
