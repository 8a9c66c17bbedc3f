/*
 * Persistence entity for a change made to a task: the task's id, name and node, its instance, the
 * kind of change, the owner and the executor, a status and a comment, and the created and
 * completed times. Every field is a plain string or Date, and nothing here ties status to whether
 * completeTime is set.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class BpmTaskChangePo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String taskId;
	private String taskName;
	private String nodeId;
	private String procInstId;
	/**
	 * The kinds of change are not listed here; the field accepts any string.
	 */
	private String changeType;
	/**
	 * ownerId and executor are separate fields, and neither is derived from the other.
	 */
	private String ownerId;
	private String executor;
	private String status;
	private String comment;
	private Date createTime;
	private Date completeTime;

	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getTaskName() { return taskName; }
	public void setTaskName(String taskName) { this.taskName = taskName; }
	public String getNodeId() { return nodeId; }
	public void setNodeId(String nodeId) { this.nodeId = nodeId; }
	public String getProcInstId() { return procInstId; }
	public void setProcInstId(String procInstId) { this.procInstId = procInstId; }
	public String getChangeType() { return changeType; }
	public void setChangeType(String changeType) { this.changeType = changeType; }
	public String getOwnerId() { return ownerId; }
	public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
	public String getExecutor() { return executor; }
	public void setExecutor(String executor) { this.executor = executor; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public Date getCompleteTime() { return completeTime; }
	public void setCompleteTime(Date completeTime) { this.completeTime = completeTime; }
}
