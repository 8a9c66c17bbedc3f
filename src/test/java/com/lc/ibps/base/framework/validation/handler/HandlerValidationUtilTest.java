/*
 * Checks the unique-handler validator in the bpm.task scope. Ids claimed for an action block
 * another claim of the same action until the claiming validator is released through
 * processAfterInvoke.
 */
package com.lc.ibps.base.framework.validation.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

class HandlerValidationUtilTest {
	private IHandlerValidator<UniqueHandlerValidation> validator(String action) {
		return HandlerValidationUtil.createUniqueHandlerValidator2("bpm.task", action, null, id -> "task " + id);
	}

	@Test
	void aTaskBeingHandledIsRefusedUntilReleased() {
		IHandlerValidator<UniqueHandlerValidation> first = validator("agree");
		assertFalse(first.validate("t1", "t2").hasError());

		IHandlerValidator<UniqueHandlerValidation> second = validator("agree");
		HandlerValidationErrors errors = second.validate("t2");
		assertTrue(errors.hasError());
		assertTrue(errors.toString().contains("task t2"));
		// A different action on the same id is not blocked.
		assertFalse(validator("oppose").validate("t2").hasError());

		HandlerValidationUtil.processAfterInvoke(second);
		// Releasing the second validator, whose claim failed, does not free t2, because the first
		// validator still holds it.
		assertTrue(validator("agree").validate("t2").hasError());
		HandlerValidationUtil.processAfterInvoke(first);
		// Once the first validator is released, both ids can be claimed again.
		assertFalse(validator("agree").validate("t1", "t2").hasError());
	}
}
