package com.lc.ibps.base.framework.validation.handler.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

/**
 * validate(ids) marks each id as being handled under key + action in one set shared by the whole program (guarded by its lock).
 * An id already marked by another validator gives an error (text from messageOfId) and then nothing is
 * marked; afterInvoke releases the ids this validator marked. Blank ids are ignored.
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {
	private static final Set<String> HANDLING = new HashSet<>();

	private final String prefix;
	private final Function<String, String> messageOfId;
	/**
	 * Kept per instance, so one validator holds its ids across validate calls until afterInvoke.
	 */
	private final Set<String> marked = new LinkedHashSet<>();

	public UniqueHandlerValidation(String key, String action, Function<String, String> messageOfId) {
		// Keeps the same id apart under other keys or actions, e.g. "k|a|" + id.
		this.prefix = key + "|" + action + "|";
		this.messageOfId = messageOfId;
	}

	@Override
	public HandlerValidationErrors validate(String... ids) {
		HandlerValidationErrors errors = new HandlerValidationErrors();
		if (ids == null) {
			return errors;
		}
		List<String> busy = new ArrayList<>();
		synchronized (HANDLING) {
			Set<String> toMark = new LinkedHashSet<>();
			for (String id : ids) {
				if (id == null || id.trim().isEmpty()) {
					continue;
				}
				String entry = prefix + id;
				// Ids this validator already holds, or repeated in this call, are skipped and not
				// reported busy.
				if (marked.contains(entry) || toMark.contains(entry)) {
					continue;
				}
				if (HANDLING.contains(entry)) {
					busy.add(id);
				} else {
					toMark.add(entry);
				}
			}
			// All or nothing: one busy id leaves every id of the call unmarked.
			if (busy.isEmpty()) {
				HANDLING.addAll(toMark);
				marked.addAll(toMark);
			}
		}
		// messages are built outside the lock (messageOfId may read the database)
		for (String id : busy) {
			String label = messageOfId == null ? id : messageOfId.apply(id);
			errors.addError("【" + (label == null ? id : label) + "】正在处理中");
		}
		return errors;
	}

	@Override
	public void afterInvoke() {
		synchronized (HANDLING) {
			// Removes only this validator's entries, so ids held by others stay marked.
			HANDLING.removeAll(marked);
			marked.clear();
		}
	}
}
