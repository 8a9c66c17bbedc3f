package com.lc.ibps.bpmn.vo;

/**
 * Holds task ids, a message type and an end reason as strings; taskIds is one string, so splitting
 * any list in it is left to the reader.
 */
public class EndProcessVo {
	private String taskIds;
	private String messageType;
	private String endReason;
	public String getTaskIds() { return taskIds; }
	public void setTaskIds(String taskIds) { this.taskIds = taskIds; }
	public String getMessageType() { return messageType; }
	public void setMessageType(String messageType) { this.messageType = messageType; }
	public String getEndReason() { return endReason; }
	public void setEndReason(String endReason) { this.endReason = endReason; }
}
