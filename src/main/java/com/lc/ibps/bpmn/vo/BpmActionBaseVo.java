/*
 * Holds the fields shared by the task action bodies: task id, action name, opinion, a data string,
 * a destination, string variables and a save flag. Every field is null until set.
 */
package com.lc.ibps.bpmn.vo;

import java.util.Map;

/** Common body of the task actions; variableMap: process variables by key, converted by their definitions. */
public class BpmActionBaseVo {
	private String taskId;
	private String actionName;
	private String opinion;
	private String data;
	private String destination;
	/**
	 * Values are strings only; setGlobalVariable converts each one to its defined type from its
	 * toString form.
	 */
	private Map<String, String> variableMap;
	/**
	 * A Boolean, so null stays distinct from false; setIsSaveBusinessData stores null as true.
	 */
	private Boolean isSaveBusinessData;
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getActionName() { return actionName; }
	public void setActionName(String actionName) { this.actionName = actionName; }
	public String getOpinion() { return opinion; }
	public void setOpinion(String opinion) { this.opinion = opinion; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public String getDestination() { return destination; }
	public void setDestination(String destination) { this.destination = destination; }
	public Map<String, String> getVariableMap() { return variableMap; }
	public void setVariableMap(Map<String, String> variableMap) { this.variableMap = variableMap; }
	public Boolean getIsSaveBusinessData() { return isSaveBusinessData; }
	public void setIsSaveBusinessData(Boolean isSaveBusinessData) { this.isSaveBusinessData = isSaveBusinessData; }
}
