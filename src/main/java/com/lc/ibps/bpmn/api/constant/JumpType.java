/*
 * Three jump modes, common, select and free, each pairing an all-lowercase key with a Chinese
 * label.
 */
package com.lc.ibps.bpmn.api.constant;

public enum JumpType {
	COMMON("common", "正常跳转"),
	SELECT("select", "选择路径跳转"),
	FREE("free", "自由跳转");
	private final String key;
	private final String label;
	JumpType(String key, String label) { this.key = key; this.label = label; }
	public String getKey() { return key; }
	public String getLabel() { return label; }
}
