/*
 * Unchecked exception that carries a numeric state next to its message, with optional format
 * arguments. Constructors without a state use ERROR (500), and the cause constructor leaves args
 * null.
 */
package com.lc.ibps.base.core.exception;

import com.lc.ibps.api.base.constants.StateEnum;

public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int state;
	private final Object[] args;

	public BaseException(String msg) {
		this(StateEnum.ERROR.getCode(), msg);
	}

	public BaseException(int state, String msg) {
		// The cast selects the Object[] constructor, because a bare null would match both it and
		// the Throwable one.
		this(state, msg, (Object[]) null);
	}

	public BaseException(int state, String msg, Object[] args) {
		super(msg);
		this.state = state;
		this.args = args;
	}

	public BaseException(int state, String msg, Throwable cause) {
		super(msg, cause);
		this.state = state;
		this.args = null;
	}

	public int getState() {
		return state;
	}

	public Object[] getArgs() {
		return args;
	}
}
