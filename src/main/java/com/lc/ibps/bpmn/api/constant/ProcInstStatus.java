/*
 * Five process-instance states, each an all-lowercase key such as "manualend" with a Chinese
 * label; manual and normal ending are separate states.
 */
package com.lc.ibps.bpmn.api.constant;

public enum ProcInstStatus {
	STATUS_DRAFT("draft", "草稿"),
	STATUS_RUNNING("running", "运行中"),
	STATUS_SUSPEND("suspend", "挂起"),
	STATUS_MANUAL_END("manualend", "人工结束"),
	STATUS_END("end", "结束");
	private final String key;
	private final String label;
	ProcInstStatus(String key, String label) { this.key = key; this.label = label; }
	public String getKey() { return key; }
	public String getLabel() { return label; }
}
