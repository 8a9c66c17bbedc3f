/*
 * Sort order: fromString returns DESC only for "desc" in any case, and ASC for anything else,
 * including null.
 */
package com.lc.ibps.api.base.query;

public enum Direction {
	ASC, DESC;

	public static Direction fromString(String value) {
		return "desc".equalsIgnoreCase(value) ? DESC : ASC;
	}
}
