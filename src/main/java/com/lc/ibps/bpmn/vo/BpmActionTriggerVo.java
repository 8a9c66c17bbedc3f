/*
 * The base action body plus an action alias, a multi-instance setting and trigger users.
 */
package com.lc.ibps.bpmn.vo;

public class BpmActionTriggerVo extends BpmActionBaseVo {
	private String actionAlias;
	/**
	 * All three added fields are strings, so parsing any flag or list in them is left to the
	 * reader.
	 */
	private String triggerMultiInstance;
	private String triggerUsers;
	public String getActionAlias() { return actionAlias; }
	public void setActionAlias(String actionAlias) { this.actionAlias = actionAlias; }
	public String getTriggerMultiInstance() { return triggerMultiInstance; }
	public void setTriggerMultiInstance(String triggerMultiInstance) { this.triggerMultiInstance = triggerMultiInstance; }
	public String getTriggerUsers() { return triggerUsers; }
	public void setTriggerUsers(String triggerUsers) { this.triggerUsers = triggerUsers; }
}
