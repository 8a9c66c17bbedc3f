/*
 * Immutable filter condition made of a field name, the value to compare and the operator.
 * JdbcRepository treats a null op as EQUAL and checks the field name before using it.
 */
package com.lc.ibps.api.base.query;

public class QueryField {
	private final String field;
	private final Object value;
	private final QueryOP op;

	public QueryField(String field, Object value, QueryOP op) {
		this.field = field;
		this.value = value;
		this.op = op;
	}

	public String getField() {
		return field;
	}

	public Object getValue() {
		return value;
	}

	public QueryOP getOp() {
		return op;
	}
}
