/*
 * Reduces an exception and its cause chain to a state code and a message for a response.
 */
package com.lc.ibps.base.core.util;

import org.springframework.data.util.Pair;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

public final class ExceptionUtil {
	private ExceptionUtil() {
	}

	/** State of the innermost BaseException in the cause chain (else ERROR), message of the innermost cause. */
	public static Pair<Integer, String> analysisCauseWithState(Exception e) {
		int state = StateEnum.ERROR.getCode();
		Throwable inner = e;
		// Walks every cause in turn. The getCause() == t test stops at a cause that points to
		// itself. A later BaseException overwrites an earlier state, so the deepest one wins.
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof BaseException) {
				state = ((BaseException) t).getState();
			}
			inner = t;
		}
		String message = inner == null ? null : inner.getMessage();
		// A cause with no message reports its class name instead, e.g.
		// java.lang.NullPointerException.
		if (message == null && inner != null) {
			message = inner.getClass().getName();
		}
		return Pair.of(state, message == null ? "" : message);
	}
}
