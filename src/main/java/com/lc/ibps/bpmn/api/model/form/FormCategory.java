/*
 * Form kinds a process or node can use, each with a value string for JSON and a display label.
 * Jackson writes a constant as its value and reads it back through fromValue.
 */
package com.lc.ibps.bpmn.api.model.form;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum FormCategory {
	INNER("inner", "在线表单"),
	URL_LOAD("urlLoad", "URL表单"),
	FRAME("frame", "框架表单"),
	NONE("none", "无表单");
	private final String value;
	private final String label;
	FormCategory(String value, String label) { this.value = value; this.label = label; }
	@JsonValue
	public String value() { return value; }
	public String getLabel() { return label; }

	/** null when the value is unknown */
	@JsonCreator
	public static FormCategory fromValue(String value) {
		for (FormCategory c : values()) {
			// The comparison ignores case, so "URLLOAD" gives URL_LOAD, and a null value matches
			// no constant.
			if (c.value.equalsIgnoreCase(value)) return c;
		}
		return null;
	}
}
