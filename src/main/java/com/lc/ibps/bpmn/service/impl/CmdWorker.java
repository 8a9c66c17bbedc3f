package com.lc.ibps.bpmn.service.impl;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.framework.executor.ExecutorServiceFactory;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;

/** Runs the work of an *Async command on a worker of its own pool (which carries the caller's user), with the request attributes and MDC */
final class CmdWorker {
	/**
	 * Four worker threads per CmdWorker, shared by all its commands.
	 */
	private final ExecutorService executor = ExecutorServiceFactory.createFixedExecutorService(() -> 4);
	private final Logger logger;
	private final String failure;

	CmdWorker(Class<?> owner, String failure) {
		this.logger = LoggerFactory.getLogger(owner);
		this.failure = failure;
	}

	// the command's MDC, else the caller's
	void run(ActionCmd cmd, RequestAttributes attributes, Runnable work) {
		// Read on the caller's thread, because the worker thread has its own MDC.
		Map<String, String> mdc = cmd.getMDC() != null ? cmd.getMDC() : LogUtil.getMDC();
		executor.execute(() -> {
			RequestContextHolder.setRequestAttributes(attributes);
			LogUtil.setMDC(mdc);
			try {
				work.run();
			} catch (Exception e) {
				// Failures are only logged: the caller has already returned and hears nothing.
				logger.error(failure + "：{}", e.getMessage(), e);
			} finally {
				// Pooled threads are reused, so context left here would leak into the next
				// command.
				BpmnContextUtil.clean();
				RequestContextHolder.resetRequestAttributes();
				LogUtil.setMDC(null);
			}
		});
	}
}
