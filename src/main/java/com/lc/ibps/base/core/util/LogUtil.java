package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

public final class LogUtil {
	private LogUtil() {
	}

	/** Copy of the current thread's MDC (never null). */
	public static Map<String, String> getMDC() {
		Map<String, String> map = MDC.getCopyOfContextMap();
		// The caller gets its own map, so changing it does not touch the MDC.
		return map == null ? new HashMap<>() : new HashMap<>(map);
	}

	/** Replaces the current thread's MDC; null or empty clears it. */
	public static void setMDC(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			MDC.clear();
		} else {
			// A map taken with getMDC on one thread can be set on another thread.
			MDC.setContextMap(map);
		}
	}
}
