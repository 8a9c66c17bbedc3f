package com.lc.ibps.base.framework.id;

import java.util.concurrent.atomic.AtomicLong;

/** Unique, increasing numeric ids: milliseconds since start of 2020 shifted, plus a counter */
public final class UniqueIdUtil {
	private static final AtomicLong LAST = new AtomicLong();

	private UniqueIdUtil() {
	}

	public static String getId() {
		// The shift leaves 12 bits, or 4096 ids per millisecond. 1 ms after the offset gives 4096.
		long next = (System.currentTimeMillis() - 1577836800000L) << 12;
		// max keeps ids increasing when the clock steps back or one millisecond runs out of ids.
		// The ids then run ahead of the clock.
		return String.valueOf(LAST.updateAndGet(last -> Math.max(last + 1, next)));
	}
}
