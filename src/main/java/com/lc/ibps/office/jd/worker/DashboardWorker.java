/*
 * Async-framework worker that fills one dashboard box by running the entity's function on its
 * Infobox. Acting as its own callback, it logs a failure and records the cause on the box.
 */
package com.lc.ibps.office.jd.worker;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jd.platform.async.callback.ICallback;
import com.jd.platform.async.callback.IWorker;
import com.jd.platform.async.worker.WorkResult;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.office.jd.entity.DashboardEntity;

// Fills one dashboard box; a failure or timeout leaves the box's count as it was and notes the cause
public class DashboardWorker implements IWorker<DashboardEntity, Void>, ICallback<DashboardEntity, Void> {
	private static final Logger logger = LoggerFactory.getLogger(DashboardWorker.class);

	@Override
	@SuppressWarnings("rawtypes")
	public Void action(DashboardEntity param, Map<String, WorkerWrapper> all) {
		// The Void result is not used; the work consists of the changes the function makes to the
		// Infobox.
		return param.getFunction().apply(param.getInfobox());
	}

	@Override
	public void result(boolean success, DashboardEntity param, WorkResult<Void> result) {
		if (!success) {
			Exception e = result.getEx();
			logger.warn("dashboard {} failed: {}", param.getInfobox().getUrl(), e == null ? "" : e.toString());
			// A message set earlier is kept, and a failure that carries no exception is logged but
			// leaves the message unset.
			if (param.getInfobox().getMessage() == null && e != null) {
				param.getInfobox().setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}
	}
}
