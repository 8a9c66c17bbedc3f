/*
 * Reads typed values from an APIRequest's parameters, where a null request, a missing key and an
 * empty value all count as absent and give the caller's default. It also picks a client address
 * from an HTTP request.
 */
package com.lc.ibps.cloud.utils;

import javax.servlet.http.HttpServletRequest;

import com.lc.ibps.cloud.entity.APIRequest;

/** Reads plain parameters of an APIRequest */
public final class RequestUtil {
	private RequestUtil() {
	}

	public static String getString(APIRequest request, String key) {
		return getString(request, key, "");
	}

	public static String getString(APIRequest request, String key, String def) {
		String value = request == null ? null : request.getParameter(key);
		return value == null || value.isEmpty() ? def : value;
	}

	public static boolean getBoolean(APIRequest request, String key, boolean def) {
		String value = getString(request, key, null);
		return value == null ? def : Boolean.parseBoolean(value);
	}

	public static int getInt(APIRequest request, String key, int def) {
		String value = getString(request, key, null);
		// Only outer spaces are trimmed, so a value such as "12a" throws NumberFormatException
		// instead of returning def.
		return value == null ? def : Integer.parseInt(value.trim());
	}

	/** a comma list parameter as an array, empty when absent */
	public static String[] getStringAryByStr(APIRequest request, String key) {
		String value = getString(request, key, null);
		return value == null ? new String[0] : value.split(",");
	}

	public static String getIpAddr(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		String ip = request.getHeader("X-Forwarded-For");
		// For a header of "a, b" this returns "a"; when the header is missing or empty, it returns
		// the connection's remote address.
		return ip == null || ip.isEmpty() ? request.getRemoteAddr() : ip.split(",")[0].trim();
	}
}
