/*
 * Approval actions, each pairing a key with a Chinese display label; it holds TaskActionType's six
 * keys plus revoke and custom.
 */
package com.lc.ibps.bpmn.api.constant;

public enum ActionType {
	AGREE("agree", "同意"),
	OPPOSE("oppose", "反对"),
	ABANDON("abandon", "弃权"),
	REJECT("reject", "驳回"),
	REJECT_TO_START("rejectToStart", "驳回发起人"),
	REJECT_TO_PREVIOUS("rejectToPrevious", "驳回上一步"),
	REVOKE("revoke", "撤回"),
	CUSTOM("custom", "自定义");
	private final String key;
	private final String label;
	ActionType(String key, String label) { this.key = key; this.label = label; }
	public String getKey() { return key; }
	public String getLabel() { return label; }
}
