// Stand-in for the asyncTool library (served by no registry): the worker contract, written from its callers.
package com.jd.platform.async.callback;

import java.util.Map;

import com.jd.platform.async.wrapper.WorkerWrapper;

@FunctionalInterface
public interface IWorker<T, V> {
	@SuppressWarnings("rawtypes")
	V action(T param, Map<String, WorkerWrapper> all);
}
