package com.lc.ibps.base.framework.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.web.context.ContextUtil;

public final class ExecutorServiceFactory {
	private static final AtomicInteger POOL = new AtomicInteger();

	private ExecutorServiceFactory() {
	}

	/**
	 * Fixed pool of calculate() threads (at least 1); daemon threads that end when idle, so a dropped pool leaks nothing.
	 * A task runs with the submitting thread's user context (ContextModelVo), cleared afterwards.
	 */
	public static ExecutorService createFixedExecutorService(ICalculateThreadSize size) {
		// A null size, or calculate() below 1, gives one thread.
		int n = Math.max(1, size == null ? 1 : size.calculate());
		// The pool number keeps thread names apart across pools, e.g. "multi-task-3-1".
		String prefix = "multi-task-" + POOL.incrementAndGet() + "-";
		AtomicInteger thread = new AtomicInteger();
		// The queue is unbounded, so tasks beyond n wait instead of being rejected.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(n, n, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
			Thread t = new Thread(r, prefix + thread.incrementAndGet());
			t.setDaemon(true);
			return t;
		}) {
			@Override
			public void execute(Runnable task) {
				// The context is captured when the task is handed in, on the submitting thread,
				// not when it runs. submit() goes through execute, so it is covered too.
				ContextModelVo context = ContextUtil.getContextVo();
				super.execute(() -> {
					ContextUtil.setContextVo(context);
					try {
						task.run();
					} finally {
						// Cleared in finally so the next task on this reused thread never inherits
						// a user or tenant, even after an exception.
						ContextUtil.cleanAll();
					}
				});
			}
		};
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}
}
