/*
 * Runs one action on each added item using a fixed-size thread pool. Each item is wrapped in a
 * TaskRunnable and handed to the executor, which runs up to workerCount of them at once and holds
 * the rest in an unbounded queue. An exception thrown by the action is caught per item and passed,
 * with the item, to every registered listener, so the worker thread survives. Cancelling shuts the
 * pool down, interrupts running tasks and returns the items that never started; after that,
 * further adds are rejected by the executor.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.util.Action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Parallel task queue, that consumes tasks of type T.
 */
public class TaskQueue<T> implements ITaskQueue<T> {

	/**
	 * Uses a thread pool executor to execute the tasks parallel.
	 */
	private ThreadPoolExecutor executorService;

	/**
	 * Keep-alive time of idle threads waiting for new tasks.
	 */
	private long keepAliveTime = 10L;

	private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	/**
	 * A workerCount below 1 and a null action both throw ArgumentNullException. Core and maximum
	 * size are equal, so the pool never grows beyond workerCount, and surplus items wait in the
	 * queue.
	 */
	public TaskQueue(int workerCount, Action<T> taskAction) {
		if (workerCount < 1)
			throw new ArgumentNullException("Need one or more workers",
					"workerCount");
		if (taskAction == null)
			throw new ArgumentNullException("action");

		this.action = taskAction;
		this.executorService = new ThreadPoolExecutor(workerCount,
				workerCount, keepAliveTime, TimeUnit.SECONDS, queue);
	}

	public void start() {

	}

	@Override
	public void add(T item) {
		Runnable taskRunnable = new TaskRunnable(item);
		executorService.execute(taskRunnable);
	}

	@Override
	public void add(Iterable<T> items) {
		for (T item : items) {
			add(item);
		}
	}

	@Override
	public void cancelAsync(final Action<Iterable<T>> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.invoke(cancel());

			}
		}).start();

	}

	@Override
	public Iterable<T> cancel() {
		// shutdownNow returns only queued runnables that never started, so items whose action was
		// interrupted mid-run are not returned. Example: with 2 workers busy and 5 items added, up
		// to 3 items come back.
		List<Runnable> tasks = executorService.shutdownNow();
		List<T> items = new ArrayList<T>();
		for (Runnable task : tasks) {

			@SuppressWarnings("unchecked")
			T taskRunnableItem = ((TaskQueue<T>.TaskRunnable) task).getItem();
			items.add(taskRunnableItem);
		}
		return items;
	}

	@Override
	public long getCount() {
		// getTaskCount is the approximate total of tasks ever scheduled, completed ones included,
		// not the number still pending.
		return executorService.getTaskCount();
	}

	/**
	 * A synchronized list, so add and remove can be called from any thread while workers report
	 * failures.
	 */
	private List<ITaskQueueExceptionHandlerListener<T>> taskQueueExceptionHandlerListeners = Collections
			.synchronizedList(new ArrayList<ITaskQueueExceptionHandlerListener<T>>());

	@Override
	public void addExceptionHandler(ITaskQueueExceptionHandlerListener<T> listener) {
		taskQueueExceptionHandlerListeners.add(listener);
	}

	@Override
	public void removeExceptionHandler(ITaskQueueExceptionHandlerListener<T> listener) {
		taskQueueExceptionHandlerListeners.remove(listener);
	}		

	private void onUnhandledException(T item, Exception ex) {
		// Iterating a synchronized list requires locking the list itself. Listeners run on the
		// worker thread while this lock is held, so add and remove block until they return.
		synchronized (taskQueueExceptionHandlerListeners) {
			for (ITaskQueueExceptionHandlerListener<T> listener : taskQueueExceptionHandlerListeners) {
				listener.onUnhandledException(item, ex);
			}
		}
	}

	/**
	 * The worker scheme of the pool executes. It just wraps the task item
	 * together with its exception handling.
	 */
	class TaskRunnable implements Runnable {
		T item;

		TaskRunnable(T item) {
			this.item = item;

		}

		public T getItem() {
			return this.item;
		}

		public void run() {
			try {
				TaskQueue.this.action.invoke(this.item);
			} catch (Exception ex) {
				TaskQueue.this.onUnhandledException(this.item, ex);
			}
		}
	}

	private Action<T> action;

}
