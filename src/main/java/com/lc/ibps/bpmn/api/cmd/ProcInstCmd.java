package com.lc.ibps.bpmn.api.cmd;

/** A command that starts (or saves as draft) a process instance. */
public abstract class ProcInstCmd extends ActionCmd {
	/**
	 * Either field may be null; nothing here keeps procDefId and flowKey consistent.
	 */
	private String procDefId;
	private String flowKey;

	public String getProcDefId() { return procDefId; }
	public void setProcDefId(String procDefId) { this.procDefId = procDefId; }
	public String getFlowKey() { return flowKey; }
	public void setFlowKey(String flowKey) { this.flowKey = flowKey; }
}
