/*
 * The fields of BpmActionAgreeVo plus several task ids in one string.
 */
package com.lc.ibps.bpmn.vo;

/** taskIds: comma-separated */
public class BpmActionAgreeBatchVo extends BpmActionAgreeVo {
	private String taskIds;
	public String getTaskIds() { return taskIds; }
	public void setTaskIds(String taskIds) { this.taskIds = taskIds; }
}
