// Stand-in for the asyncTool library (served by no registry): runs wrappers in parallel with a timeout.
// The caller's ContextModelVo (signed-in user, token, tenant) is carried onto the worker threads.
package com.jd.platform.async.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.jd.platform.async.worker.WorkResult;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.web.context.ContextUtil;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class Async {
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "async-worker");
		t.setDaemon(true);
		return t;
	});

	// true when every worker finished within the timeout (ms); late ones are interrupted and reported as failed
	public static boolean beginWork(long timeout, WorkerWrapper... wrappers) {
		if (wrappers == null || wrappers.length == 0) {
			return true;
		}
		Map<String, WorkerWrapper> all = new LinkedHashMap<>();
		for (WorkerWrapper w : wrappers) {
			all.put(w.getId(), w);
		}
		ContextModelVo context = ContextUtil.getContextVo();
		List<Future<?>> futures = new ArrayList<>();
		List<AtomicBoolean> done = new ArrayList<>();
		for (WorkerWrapper w : wrappers) {
			AtomicBoolean reported = new AtomicBoolean();
			done.add(reported);
			if (w.getCallback() != null) {
				w.getCallback().begin();
			}
			futures.add(POOL.submit(() -> {
				ContextModelVo vo = new ContextModelVo(); // a copy per thread: workers may change their own
				vo.setUser(context.getUser());
				vo.setAccessToken(context.getAccessToken());
				vo.setTenantId(context.getTenantId());
				ContextUtil.setContextVo(vo);
				try {
					Object v = w.getWorker().action(w.getParam(), all);
					report(w, reported, true, new WorkResult(v, null));
				} catch (Exception e) {
					report(w, reported, false, new WorkResult(null, e));
				} finally {
					ContextUtil.cleanAll();
				}
			}));
		}
		long deadline = System.currentTimeMillis() + timeout;
		boolean allDone = true;
		for (int i = 0; i < futures.size(); i++) {
			try {
				futures.get(i).get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				allDone = false;
				futures.get(i).cancel(true);
				report(wrappers[i], done.get(i), false, new WorkResult(null, e));
			}
		}
		return allDone;
	}

	private static void report(WorkerWrapper w, AtomicBoolean reported, boolean success, WorkResult result) {
		if (w.getCallback() != null && reported.compareAndSet(false, true)) {
			w.getCallback().result(success, w.getParam(), result);
		}
	}
}
