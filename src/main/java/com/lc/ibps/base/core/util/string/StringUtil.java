/*
 * Null-safe string tests, joining and literal splitting.
 */
package com.lc.ibps.base.core.util.string;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Blank also covers whitespace-only text, so "  " is blank but not empty.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/** the parts joined as text, null parts as "" */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part == null ? "" : part);
		}
		return sb.toString();
	}

	public static String[] split(String str, String separator) {
		// The separator is quoted, so "." splits on literal dots rather than acting as a regex.
		// String.split drops trailing empty parts, e.g. "a,b,," gives [a, b].
		return isEmpty(str) ? new String[0] : str.split(java.util.regex.Pattern.quote(separator));
	}
}
