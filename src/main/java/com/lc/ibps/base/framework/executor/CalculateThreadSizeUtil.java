/*
 * Gives twice the JVM's available processor count, for example 8 for 4.
 */
package com.lc.ibps.base.framework.executor;

public final class CalculateThreadSizeUtil {
	private CalculateThreadSizeUtil() {
	}

	public static int maxThreadSize() {
		return Runtime.getRuntime().availableProcessors() * 2;
	}
}
