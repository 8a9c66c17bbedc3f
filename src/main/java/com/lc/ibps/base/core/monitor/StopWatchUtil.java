/*
 * initAndStartLocal creates a watch under an id and starts its first phase. stopAndStartNewLocal
 * closes the running phase and opens the next one. stopAndPrintLocal ends the watch, removes it
 * and logs its phase table. All state lives in a per-thread map, so the three calls must run on
 * the same thread. The map is dropped as soon as its last watch is removed.
 */
package com.lc.ibps.base.core.monitor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.util.StopWatch;

/** Thread-local Spring StopWatches by id: one phase after another, printed at the level given on init. */
public final class StopWatchUtil {
	private static final Logger logger = LoggerFactory.getLogger(StopWatchUtil.class);
	private static final ThreadLocal<Map<String, Local>> LOCAL = ThreadLocal.withInitial(HashMap::new);

	private static final class Local {
		final StopWatch watch;
		final Level level;

		Local(String step, Level level) {
			this.watch = new StopWatch(step);
			this.level = level == null ? Level.DEBUG : level;
		}
	}

	private StopWatchUtil() {
	}

	public static void initAndStartLocal(String id, Level level, String step, String phase) {
		Local local = new Local(step, level);
		LOCAL.get().put(id, local);
		local.watch.start(phase);
	}

	public static void stopAndStartNewLocal(String id, String step, String phase) {
		// If init was never called for this id, a watch is created here at DEBUG, so the phase is
		// still timed.
		Local local = LOCAL.get().computeIfAbsent(id, k -> new Local(step, Level.DEBUG));
		if (local.watch.isRunning()) {
			local.watch.stop();
		}
		local.watch.start(phase);
	}

	public static void stopAndPrintLocal(String id, String step) {
		Map<String, Local> map = LOCAL.get();
		Local local = map.remove(id);
		// Removing the ThreadLocal once the map is empty stops pooled threads from keeping an
		// empty map.
		if (map.isEmpty()) {
			LOCAL.remove();
		}
		if (local == null) {
			return;
		}
		if (local.watch.isRunning()) {
			local.watch.stop();
		}
		// Checking the level first skips building prettyPrint's text when that level is turned
		// off.
		if (isEnabled(local.level)) {
			log(local.level, "{} [{}]\n{}", step, id, local.watch.prettyPrint());
		}
	}

	private static boolean isEnabled(Level level) {
		switch (level) {
		case ERROR: return logger.isErrorEnabled();
		case WARN: return logger.isWarnEnabled();
		case INFO: return logger.isInfoEnabled();
		case TRACE: return logger.isTraceEnabled();
		default: return logger.isDebugEnabled();
		}
	}

	private static void log(Level level, String format, Object... args) {
		switch (level) {
		case ERROR: logger.error(format, args); break;
		case WARN: logger.warn(format, args); break;
		case INFO: logger.info(format, args); break;
		case TRACE: logger.trace(format, args); break;
		default: logger.debug(format, args);
		}
	}
}
