package com.lc.ibps.bpmn.vo;

/**
 * Holds a task id, an action name and a business data string; it extends nothing, so it has no
 * opinion, variables or save flag.
 */
public class BpmTaskAgreeDataVo {
	private String taskId;
	private String actionName;
	private String busData;
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getActionName() { return actionName; }
	public void setActionName(String actionName) { this.actionName = actionName; }
	public String getBusData() { return busData; }
	public void setBusData(String busData) { this.busData = busData; }
}
