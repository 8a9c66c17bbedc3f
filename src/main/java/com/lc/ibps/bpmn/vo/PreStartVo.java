package com.lc.ibps.bpmn.vo;

/**
 * Holds a definition id, an action name and alias, a task id and a data string, all plain strings
 * with no checks. Any of them stays null when the client omits it.
 */
public class PreStartVo {
	private String defId;
	private String actionName;
	private String actionAlias;
	private String taskId;
	private String data;
	public String getDefId() { return defId; }
	public void setDefId(String defId) { this.defId = defId; }
	public String getActionName() { return actionName; }
	public void setActionName(String actionName) { this.actionName = actionName; }
	public String getActionAlias() { return actionAlias; }
	public void setActionAlias(String actionAlias) { this.actionAlias = actionAlias; }
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
}
