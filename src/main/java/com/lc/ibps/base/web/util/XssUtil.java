package com.lc.ibps.base.web.util;

public final class XssUtil {
	private XssUtil() {
	}

	/**
	 * Escapes < and > as &lt; and &gt; so no tag survives. Quotes and & are kept: callers pass JSON
	 * documents (settings), which must stay parseable, and a saved text escapes to itself again.
	 */
	public static String escapeXSS(String value) {
		if (value == null) {
			return null;
		}
		// Neither replacement holds < or >, so the two passes can run in either order.
		return value.replace("<", "&lt;").replace(">", "&gt;");
	}
}
