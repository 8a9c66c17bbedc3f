/*
 * Persistence entity for a task row, implementing IBpmTask. It holds the task's name and subject,
 * copies of the instance and definition ids, keys and names, the engine instance and definition
 * ids, and the execution and node it belongs to. It also holds the owner and assignee, status,
 * priority, due time, suspend state, a parent task id, a lock user and a creation time. It has no
 * logic, and each field is set only through its own setter.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;

public class BpmTaskPo extends AbstractPo implements IBpmTask {
	private static final long serialVersionUID = 1L;
	private String name;
	private String subject;
	/**
	 * taskId is a field of its own, separate from the inherited row id; nothing here keeps the two
	 * equal.
	 */
	private String taskId;
	private String procInstId;
	private String procDefId;
	private String procDefKey;
	private String procDefName;
	private String bpmnInstId;
	private String bpmnDefId;
	/**
	 * Only an id string; nothing here checks it against an execution row.
	 */
	private String execId;
	private String nodeId;
	/**
	 * ownerId and assigneeId are independent, so setting one does not change the other.
	 */
	private String ownerId;
	private String assigneeId;
	private String status;
	/**
	 * priority and suspendState are boxed Integers, so they read null until set, and unboxing a
	 * null into int throws NullPointerException.
	 */
	private Integer priority;
	private Date dueTime;
	private Integer suspendState;
	private String parentId;
	private String lockUser;
	private Date createTime;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getProcInstId() { return procInstId; }
	public void setProcInstId(String procInstId) { this.procInstId = procInstId; }
	public String getProcDefId() { return procDefId; }
	public void setProcDefId(String procDefId) { this.procDefId = procDefId; }
	public String getProcDefKey() { return procDefKey; }
	public void setProcDefKey(String procDefKey) { this.procDefKey = procDefKey; }
	public String getProcDefName() { return procDefName; }
	public void setProcDefName(String procDefName) { this.procDefName = procDefName; }
	public String getBpmnInstId() { return bpmnInstId; }
	public void setBpmnInstId(String bpmnInstId) { this.bpmnInstId = bpmnInstId; }
	public String getBpmnDefId() { return bpmnDefId; }
	public void setBpmnDefId(String bpmnDefId) { this.bpmnDefId = bpmnDefId; }
	public String getExecId() { return execId; }
	public void setExecId(String execId) { this.execId = execId; }
	public String getNodeId() { return nodeId; }
	public void setNodeId(String nodeId) { this.nodeId = nodeId; }
	public String getOwnerId() { return ownerId; }
	public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
	public String getAssigneeId() { return assigneeId; }
	public void setAssigneeId(String assigneeId) { this.assigneeId = assigneeId; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public Integer getPriority() { return priority; }
	public void setPriority(Integer priority) { this.priority = priority; }
	public Date getDueTime() { return dueTime; }
	public void setDueTime(Date dueTime) { this.dueTime = dueTime; }
	public Integer getSuspendState() { return suspendState; }
	public void setSuspendState(Integer suspendState) { this.suspendState = suspendState; }
	public String getParentId() { return parentId; }
	public void setParentId(String parentId) { this.parentId = parentId; }
	public String getLockUser() { return lockUser; }
	public void setLockUser(String lockUser) { this.lockUser = lockUser; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
}
