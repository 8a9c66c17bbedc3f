// Stand-in for the asyncTool library (served by no registry): outcome of one worker.
package com.jd.platform.async.worker;

public class WorkResult<V> {
	private final V result;
	private final Exception ex;

	public WorkResult(V result, Exception ex) {
		this.result = result;
		this.ex = ex;
	}

	public V getResult() {
		return result;
	}

	public Exception getEx() {
		return ex;
	}
}
