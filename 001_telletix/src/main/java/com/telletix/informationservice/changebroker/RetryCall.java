/*
 * Runs a callback again and again until it completes without throwing an Exception or a
 * cancellation token reports cancelled, logging each failure and pausing between attempts.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.util.Callback;

import org.slf4j.Logger;

public class RetryCall<T> {
	/**
	 * Pause between attempts in milliseconds, as passed to Thread.sleep; 60000 ms is one minute.
	 */
	private static final int DEFAULT_WAIT = 60000;

	public static <T> void Do(Callback<T> callBack, String errorMessage, Logger log) throws Throwable{
		RetryCall.Do(callBack, new CancellationToken(),DEFAULT_WAIT, errorMessage, log);
	}

	public static <T> void Do(Callback<T> callBack, CancellationToken cancellationToken, int waitTime, String errorMessage, Logger log) throws Throwable {
		// The token is checked only before each attempt, so a cancel during a sleep takes effect
		// only after that wait ends.
		while(!cancellationToken.isCancelled()) {
			try{
				callBack.invoke();
				break;
			}catch(Exception ex){
				log.error(errorMessage, ex);
				Thread.sleep(waitTime);
			}
		}
	}
}
