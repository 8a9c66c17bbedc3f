package com.lc.ibps.base.core.exception;

/** An error whose message is final text, not an i18n key */
public class NotRequiredI18nException extends BaseException {
	private static final long serialVersionUID = 1L;

	/**
	 * args always stay null for this exception.
	 */
	public NotRequiredI18nException(int state, String msg) {
		super(state, msg);
	}
}
