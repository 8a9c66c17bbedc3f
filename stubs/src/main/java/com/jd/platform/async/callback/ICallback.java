// Stand-in for the asyncTool library (served by no registry): the callback contract, written from its callers.
package com.jd.platform.async.callback;

import com.jd.platform.async.worker.WorkResult;

public interface ICallback<T, V> {
	default void begin() {
	}

	void result(boolean success, T param, WorkResult<V> result);
}
