// Stand-in for the asyncTool library (served by no registry): a worker with its callback and parameter.
package com.jd.platform.async.wrapper;

import java.util.UUID;

import com.jd.platform.async.callback.ICallback;
import com.jd.platform.async.callback.IWorker;

public class WorkerWrapper<T, V> {
	private final String id = UUID.randomUUID().toString();
	private IWorker<T, V> worker;
	private ICallback<T, V> callback;
	private T param;

	public String getId() {
		return id;
	}

	public IWorker<T, V> getWorker() {
		return worker;
	}

	public ICallback<T, V> getCallback() {
		return callback;
	}

	public T getParam() {
		return param;
	}

	public static class Builder<T, V> {
		private final WorkerWrapper<T, V> wrapper = new WorkerWrapper<>();

		public Builder<T, V> worker(IWorker<T, V> worker) {
			wrapper.worker = worker;
			return this;
		}

		public Builder<T, V> callback(ICallback<T, V> callback) {
			wrapper.callback = callback;
			return this;
		}

		public Builder<T, V> param(T param) {
			wrapper.param = param;
			return this;
		}

		public WorkerWrapper<T, V> build() {
			return wrapper;
		}
	}
}
