/*
 * Unchecked wrapper that carries the cause's message, or a null message when the cause is null.
 */
package com.lc.ibps.base.db.tenant.exception;

public class TenantException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TenantException(Exception cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
