/*
 * Comparison operators, each holding the SQL text that op() returns when a WHERE condition is
 * built.
 */
package com.lc.ibps.api.base.query;

public enum QueryOP {
	EQUAL("="), NOT_EQUAL("<>"), LIKE("LIKE"), IN("IN"), NOTIN("NOT IN"), GREAT_EQUAL(">="), LESS_EQUAL("<=");

	private final String op;

	QueryOP(String op) {
		this.op = op;
	}

	public String op() {
		return op;
	}
}
