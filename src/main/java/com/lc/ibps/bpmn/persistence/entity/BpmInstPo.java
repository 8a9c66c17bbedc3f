/*
 * Persistence entity for a running process instance; BpmInstHisPo extends it with no fields of its
 * own, so finished instances keep the same shape. Besides its own subject, status, business key,
 * form key and data mode, it carries copies of the definition's id, key, name and engine id, a
 * parent instance id, and audit times, all through plain getters and setters.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * Implements IBpmProcInst, so code typed against that interface can take either this class or
 * BpmInstHisPo.
 */
public class BpmInstPo extends AbstractPo implements IBpmProcInst {
	private static final long serialVersionUID = 1L;
	private String subject;
	private String procDefId;
	private String bpmnDefId;
	private String procDefKey;
	private String procDefName;
	/**
	 * bizKey and formKey are stored strings; nothing here derives one from the other or from the
	 * definition.
	 */
	private String bizKey;
	private String formKey;
	private String dataMode;
	private String status;
	private String bpmnInstId;
	/**
	 * Only an id string; nothing here checks that the parent row exists.
	 */
	private String parentInstId;
	private String typeId;
	private String createBy;
	private Date createTime;
	private String updateBy;
	private Date updateTime;
	/**
	 * A Date with no default, so it stays null until set.
	 */
	private Date endTime;

	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getProcDefId() { return procDefId; }
	public void setProcDefId(String procDefId) { this.procDefId = procDefId; }
	public String getBpmnDefId() { return bpmnDefId; }
	public void setBpmnDefId(String bpmnDefId) { this.bpmnDefId = bpmnDefId; }
	public String getProcDefKey() { return procDefKey; }
	public void setProcDefKey(String procDefKey) { this.procDefKey = procDefKey; }
	public String getProcDefName() { return procDefName; }
	public void setProcDefName(String procDefName) { this.procDefName = procDefName; }
	public String getBizKey() { return bizKey; }
	public void setBizKey(String bizKey) { this.bizKey = bizKey; }
	public String getFormKey() { return formKey; }
	public void setFormKey(String formKey) { this.formKey = formKey; }
	public String getDataMode() { return dataMode; }
	public void setDataMode(String dataMode) { this.dataMode = dataMode; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getBpmnInstId() { return bpmnInstId; }
	public void setBpmnInstId(String bpmnInstId) { this.bpmnInstId = bpmnInstId; }
	public String getParentInstId() { return parentInstId; }
	public void setParentInstId(String parentInstId) { this.parentInstId = parentInstId; }
	public String getTypeId() { return typeId; }
	public void setTypeId(String typeId) { this.typeId = typeId; }
	public String getCreateBy() { return createBy; }
	public void setCreateBy(String createBy) { this.createBy = createBy; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public String getUpdateBy() { return updateBy; }
	public void setUpdateBy(String updateBy) { this.updateBy = updateBy; }
	public Date getUpdateTime() { return updateTime; }
	public void setUpdateTime(Date updateTime) { this.updateTime = updateTime; }
	public Date getEndTime() { return endTime; }
	public void setEndTime(Date endTime) { this.endTime = endTime; }
}
