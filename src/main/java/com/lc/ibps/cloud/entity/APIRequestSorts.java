/*
 * One sort entry: a field name, and an order string that GenericProvider passes to
 * Direction.fromString.
 */
package com.lc.ibps.cloud.entity;

public class APIRequestSorts {
	private String field;
	private String order;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}
}
