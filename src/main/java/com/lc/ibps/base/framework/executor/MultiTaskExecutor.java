/*
 * Tasks added before start() are held and then submitted together, in insertion order; tasks added
 * after start() are submitted at once. waitForTasks takes a snapshot of the submitted futures,
 * waits on each in turn and records one result per key. It then shuts the executor down, so tasks
 * added during the wait are not awaited.
 */
package com.lc.ibps.base.framework.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs named tasks on the given ExecutorService and keeps each task's result by name: the Exception a
 * Callable returns or throws, else null. A repeated name gets a suffix ("name#2") so no result is lost.
 * waitForTasks shuts the ExecutorService down once every task has ended.
 */
public class MultiTaskExecutor {
	private static final Logger logger = LoggerFactory.getLogger(MultiTaskExecutor.class);

	private final String name;
	private final ExecutorService executorService;
	/**
	 * Tasks by unique key in insertion order; entries stay here after they are submitted.
	 */
	private final Map<String, Callable<?>> tasks = new LinkedHashMap<>();
	private final Map<String, Future<?>> futures = new LinkedHashMap<>();
	private final Map<String, Exception> results = new LinkedHashMap<>();
	/**
	 * Set once by start() and never reset; guarded by this object's lock, like the three maps.
	 */
	private boolean started;

	public MultiTaskExecutor(String name, ExecutorService executorService) {
		this.name = name;
		this.executorService = executorService;
	}

	public synchronized void addTask(String taskName, Callable<?> task) {
		String key = taskName;
		// Adding "load" three times stores the keys "load", "load#2" and "load#3".
		for (int i = 2; tasks.containsKey(key); i++) {
			key = taskName + "#" + i;
		}
		tasks.put(key, task);
		// Once started, a new task is submitted here, because start() will not run a second time.
		if (started) {
			futures.put(key, executorService.submit(task));
		}
	}

	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		tasks.forEach((key, task) -> futures.put(key, executorService.submit(task)));
	}

	public void waitForTasks() {
		// Submits any tasks not yet sent; returns at once if start() already ran.
		start();
		List<Map.Entry<String, Future<?>>> pending;
		synchronized (this) {
			// The copy is taken under the lock, so addTask can still run while this thread blocks
			// on get().
			pending = new ArrayList<>(futures.entrySet());
		}
		boolean interrupted = false;
		for (Map.Entry<String, Future<?>> entry : pending) {
			Exception result;
			try {
				// After one interruption the remaining tasks are cancelled instead of awaited, and
				// each gets a CancellationException as its result. A normal return value counts
				// only if it is an Exception; anything else becomes null.
				Object value = interrupted ? cancel(entry.getValue()) : entry.getValue().get();
				result = value instanceof Exception ? (Exception) value : null;
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// A thrown Error or other non-Exception Throwable is wrapped so that it fits the
				// result map.
				result = cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
			} catch (InterruptedException e) {
				interrupted = true;
				entry.getValue().cancel(true);
				result = e;
			} catch (CancellationException e) {
				// get() throws this when the future was cancelled elsewhere.
				result = e;
			}
			synchronized (this) {
				results.put(entry.getKey(), result);
			}
		}
		executorService.shutdown();
		if (interrupted) {
			// get() cleared the interrupt flag, so it is set again here for the caller.
			Thread.currentThread().interrupt();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("{} : {} task(s) ended", name, pending.size());
		}
	}

	private static Object cancel(Future<?> future) {
		future.cancel(true);
		return new CancellationException("interrupted");
	}

	public synchronized Map<String, Exception> getResults() {
		// A copy, so a caller can read it while waitForTasks is still adding results.
		return new LinkedHashMap<>(results);
	}
}
