/*
 * Persistence entity pairing one task and its instance with one typed executor value, all stored
 * as plain strings.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class BpmTaskAssignPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String taskId;
	private String procInstId;
	/**
	 * Qualifies executor; no set of allowed values is defined or checked here.
	 */
	private String type;
	private String executor;

	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getProcInstId() { return procInstId; }
	public void setProcInstId(String procInstId) { this.procInstId = procInstId; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getExecutor() { return executor; }
	public void setExecutor(String executor) { this.executor = executor; }
}
