/*
 * Holds the criteria for looking up a flow's history: an instance id, a task id, or a definition
 * key with a business key, each with a getter and setter.
 */
package com.lc.ibps.bpmn.persistence.model;

public class FlowHistoryVo {
	private String instId;
	private String taskId;
	private String defKey;
	private String bizKey;
	/**
	 * This is a primitive boolean, so it defaults to false and, unlike the string criteria, it can
	 * never be null.
	 */
	private boolean ignoreInstIdNull;
	public String getInstId() { return instId; }
	public void setInstId(String instId) { this.instId = instId; }
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getDefKey() { return defKey; }
	public void setDefKey(String defKey) { this.defKey = defKey; }
	public String getBizKey() { return bizKey; }
	public void setBizKey(String bizKey) { this.bizKey = bizKey; }
	public boolean isIgnoreInstIdNull() { return ignoreInstIdNull; }
	public void setIgnoreInstIdNull(boolean ignoreInstIdNull) { this.ignoreInstIdNull = ignoreInstIdNull; }
}
