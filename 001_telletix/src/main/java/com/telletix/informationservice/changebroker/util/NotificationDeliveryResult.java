package com.telletix.informationservice.changebroker.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * When isQueued is false the future is null, so only call the getters after checking isQueued.
 */
public class NotificationDeliveryResult implements IWorkItemResult<Boolean> {
	
	private boolean isQueued;
	private Future<?> runnableTask;
	
	public NotificationDeliveryResult(boolean queued,
			Future<?> task) {
		isQueued = queued;
		runnableTask = task;
	}
	
	public boolean isQueued() {
		return isQueued;
	} 
    
    /**
     * Gets the result of the workitem blocking till the workitem completes execution or till the time out completes
     * 
     * @return DeliverResult
     * @throws ExecutionException 
     * @throws InterruptedException 
     * @throws TimeoutException 
     */
    public Boolean getDeliveryResult(long timeOut, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
    	// The cast holds for tasks submitted by PendingNotificationDeliveryAgent, whose Callable
    	// returns Boolean.
    	return (Boolean)runnableTask.get(timeOut, timeUnit);
    }

    /**
     * Gets the result of the workitem blocking till the workitem completes execution.
     * 
     * @return DeliveryResult
     * @throws ExecutionException 
     * @throws InterruptedException 
     */
    public Boolean getDeliveryResult() throws InterruptedException, ExecutionException {
    	return (Boolean)runnableTask.get();
    }
}
