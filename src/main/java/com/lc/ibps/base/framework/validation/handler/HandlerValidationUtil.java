package com.lc.ibps.base.framework.validation.handler;

import java.util.function.Function;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

public final class HandlerValidationUtil {
	private HandlerValidationUtil() {
	}

	/** Validator refusing ids that are being handled under the same key and action; arg 3 is unused. */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String key, String action, String unused, Function<String, String> messageOfId) {
		// Each call builds a new validator. Pair it with processAfterInvoke, or its ids stay
		// marked for the whole program.
		return new UniqueHandlerValidation(key, action, messageOfId);
	}

	/** Releases what the validator holds; null-safe. */
	public static void processAfterInvoke(IHandlerValidator<UniqueHandlerValidation> validator) {
		if (validator != null) {
			validator.afterInvoke();
		}
	}
}
