/*
 * Four privilege modes, each a key with a Chinese label; key styles differ, e.g. "oneticket" is
 * all lowercase but "allowAddSign" is camel case.
 */
package com.lc.ibps.bpmn.api.constant;

public enum PrivilegeMode {
	ALL("all", "所有特权"),
	DIRECT("direct", "直接处理"),
	ONETICKET("oneticket", "一票制"),
	ALLOW_ADD_SIGN("allowAddSign", "允许补签");
	private final String key;
	private final String label;
	PrivilegeMode(String key, String label) { this.key = key; this.label = label; }
	public String getKey() { return key; }
	public String getLabel() { return label; }
}
