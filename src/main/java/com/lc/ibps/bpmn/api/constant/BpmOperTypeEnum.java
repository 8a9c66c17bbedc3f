/*
 * Three process-instance operations (starting, viewing the flow image and removal), each a key
 * string with a Chinese label.
 */
package com.lc.ibps.bpmn.api.constant;

public enum BpmOperTypeEnum {
	START("start", "启动流程"),
	FLOW_IMAGE("flowImage", "查看流程图"),
	REMOVE("remove", "删除流程实例");
	private final String key;
	private final String label;
	BpmOperTypeEnum(String key, String label) { this.key = key; this.label = label; }
	public String getKey() { return key; }
	public String getLabel() { return label; }
}
