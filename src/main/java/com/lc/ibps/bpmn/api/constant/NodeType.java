/*
 * Kinds of process node, each with a key and a Chinese label; Jackson writes the key, and get
 * turns a key back into a constant.
 */
package com.lc.ibps.bpmn.api.constant;

import com.fasterxml.jackson.annotation.JsonValue;

public enum NodeType {
	START("start", "开始节点"),
	END("end", "结束节点"),
	USERTASK("userTask", "用户任务"),
	SIGNTASK("signTask", "会签任务"),
	SERVICETASK("serviceTask", "服务任务"),
	EXCLUSIVEGATEWAY("exclusiveGateway", "分支网关"),
	PARALLELGATEWAY("parallelGateway", "同步网关"),
	INCLUSIVEGATEWAY("inclusiveGateway", "条件同步网关"),
	SUBPROCESS("subProcess", "内嵌子流程"),
	CALLACTIVITY("callActivity", "外部子流程");
	private final String key;
	private final String label;
	NodeType(String key, String label) { this.key = key; this.label = label; }
	/**
	 * Jackson writes USERTASK as "userTask", not as its constant name.
	 */
	@JsonValue
	public String getKey() { return key; }
	public String getLabel() { return label; }

	/** null when the key is unknown */
	public static NodeType get(String key) {
		for (NodeType t : values()) {
			// Case-insensitive, so "usertask" finds USERTASK; a null key matches nothing.
			if (t.key.equalsIgnoreCase(key)) return t;
		}
		return null;
	}
}
