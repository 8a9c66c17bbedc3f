package com.lc.ibps.base.framework.validation.handler;

public interface IHandlerValidator<T> {
	/**
	 * Returns an errors object that is empty when the check passes.
	 */
	HandlerValidationErrors validate(String... args);

	/** Called once the guarded work has ended (see HandlerValidationUtil.processAfterInvoke). */
	default void afterInvoke() {
	}
}
