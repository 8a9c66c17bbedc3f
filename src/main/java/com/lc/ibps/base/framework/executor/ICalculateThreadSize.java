/*
 * Supplies a thread count; ExecutorServiceFactory raises any result below 1 to 1.
 */
package com.lc.ibps.base.framework.executor;

@FunctionalInterface
public interface ICalculateThreadSize {
	int calculate();
}
