/*
 * Collects error messages in order; hasError tells whether any were added, and toString joins them
 * with commas, giving "a,b".
 */
package com.lc.ibps.base.framework.validation.handler;

import java.util.ArrayList;
import java.util.List;

public class HandlerValidationErrors {
	private final List<String> errors = new ArrayList<>();

	public void addError(String message) {
		errors.add(message);
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public List<String> getErrors() {
		// The live list, so changes made through it are seen by hasError and toString.
		return errors;
	}

	@Override
	public String toString() {
		return String.join(",", errors);
	}
}
