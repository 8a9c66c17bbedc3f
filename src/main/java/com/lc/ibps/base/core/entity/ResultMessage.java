/*
 * Immutable pair of a result flag and a message. The flag is compared with SUCCESS (1) or FAIL
 * (0), but the constructor does not check it.
 */
package com.lc.ibps.base.core.entity;

public class ResultMessage {
	public static final int SUCCESS = 1;
	public static final int FAIL = 0;

	private final int result;
	private final String message;

	public ResultMessage(int result, String message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
