/*
 * Carries the input of an add-sign request: the task to add signers to, who is added, how they are
 * notified and the reason. All four are plain strings with getters and setters.
 */
package com.lc.ibps.bpmn.persistence.model;

/** addSignTaskUserId and messageType: comma-separated */
public class DoAddSignTaskVo {
	private String taskId;
	private String addSignTaskUserId;
	private String messageType;
	private String addReason;
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getAddSignTaskUserId() { return addSignTaskUserId; }
	public void setAddSignTaskUserId(String addSignTaskUserId) { this.addSignTaskUserId = addSignTaskUserId; }
	public String getMessageType() { return messageType; }
	public void setMessageType(String messageType) { this.messageType = messageType; }
	public String getAddReason() { return addReason; }
	public void setAddReason(String addReason) { this.addReason = addReason; }
}
