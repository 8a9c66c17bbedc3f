/*
 * Node approval states with keys and Chinese labels; besides the action outcomes it adds pending
 * and save, but it has no rejectToPrevious or custom.
 */
package com.lc.ibps.bpmn.api.constant;

public enum NodeStatus {
	PENDING("pending", "待审批"),
	AGREE("agree", "同意"),
	OPPOSE("oppose", "反对"),
	ABANDON("abandon", "弃权"),
	SAVE("save", "保存"),
	REJECT("reject", "驳回"),
	REJECT_TO_START("rejectToStart", "驳回发起人"),
	REVOKE("revoke", "撤回");
	private final String key;
	private final String label;
	NodeStatus(String key, String label) { this.key = key; this.label = label; }
	public String getKey() { return key; }
	public String getLabel() { return label; }
}
