/*
 * Persistence entity for one approval record of a task, carrying the ids of its definition,
 * instance, task and node, the qualified executors, the auditor, the opinion, the status and the
 * timing. The executors are stored as a JSON string, parsed into a list on the first read, and
 * cached.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import java.util.List;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;

/** A task's approval (ibps_bpm_approval, _his once the instance ended); qualifiedExecutor is stored as JSON. */
public class BpmApprovalPo extends AbstractPo implements IBpmTaskApproval {
	private static final long serialVersionUID = 1L;
	/**
	 * procDefId, procInstId and durMs have getters but no setters here, so only code that writes
	 * the fields directly can fill them.
	 */
	private String procDefId;
	private String procInstId;
	private String taskId;
	private String nodeId;
	private String nodeName;
	private String qualifiedExecutor;
	/**
	 * Transient cache of the parsed qualifiedExecutor JSON: Java serialization skips it, and the
	 * getter rebuilds it after deserialization.
	 */
	private transient List<QualifiedExecutor> executors;
	private String auditor;
	private String auditorName;
	private String opinion;
	private String status;
	private String batch;
	private Date createTime;
	private Date completeTime;
	private Long durMs;

	public String getProcDefId() { return procDefId; }
	public String getProcInstId() { return procInstId; }
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getNodeId() { return nodeId; }
	public void setNodeId(String nodeId) { this.nodeId = nodeId; }
	public String getNodeName() { return nodeName; }
	public void setNodeName(String nodeName) { this.nodeName = nodeName; }
	@Override
	public List<QualifiedExecutor> getQualifiedExecutor() {
		// Parses only while the cache is null, so once it is set, later changes to the JSON string
		// are not seen. If parsing yields null, the parse runs again on every call.
		if (executors == null) {
			executors = JacksonUtil.getDTOList(qualifiedExecutor, QualifiedExecutor.class);
		}
		return executors;
	}
	public String getAuditor() { return auditor; }
	public void setAuditor(String auditor) { this.auditor = auditor; }
	public String getAuditorName() { return auditorName; }
	public void setAuditorName(String auditorName) { this.auditorName = auditorName; }
	public String getOpinion() { return opinion; }
	public void setOpinion(String opinion) { this.opinion = opinion; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getBatch() { return batch; }
	public void setBatch(String batch) { this.batch = batch; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public Date getCompleteTime() { return completeTime; }
	public void setCompleteTime(Date completeTime) { this.completeTime = completeTime; }
	public Long getDurMs() { return durMs; }
}
