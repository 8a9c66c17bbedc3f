/*
 * Persistence entity for one execution step of a process instance. It records which node the step
 * is at, the node's type, the task, the parent, the status, and the start and end times. One row
 * carries both procInstId and bpmnInstId, so either id is available from it.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class BpmExecPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String procInstId;
	private String bpmnInstId;
	private String procDefId;
	private String nodeId;
	private String nodeName;
	/**
	 * A plain String, unlike the NodeType enum on BpmNodeDefine, so turning it back into a type is
	 * left to the caller.
	 */
	private String nodeType;
	private String taskId;
	/**
	 * Only an id string; nothing in this class checks that it names an existing row.
	 */
	private String parentId;
	private String status;
	private Date createTime;
	private Date endTime;

	public String getProcInstId() { return procInstId; }
	public void setProcInstId(String procInstId) { this.procInstId = procInstId; }
	public String getBpmnInstId() { return bpmnInstId; }
	public void setBpmnInstId(String bpmnInstId) { this.bpmnInstId = bpmnInstId; }
	public String getProcDefId() { return procDefId; }
	public void setProcDefId(String procDefId) { this.procDefId = procDefId; }
	public String getNodeId() { return nodeId; }
	public void setNodeId(String nodeId) { this.nodeId = nodeId; }
	public String getNodeName() { return nodeName; }
	public void setNodeName(String nodeName) { this.nodeName = nodeName; }
	public String getNodeType() { return nodeType; }
	public void setNodeType(String nodeType) { this.nodeType = nodeType; }
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getParentId() { return parentId; }
	public void setParentId(String parentId) { this.parentId = parentId; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public Date getEndTime() { return endTime; }
	public void setEndTime(Date endTime) { this.endTime = endTime; }
}
