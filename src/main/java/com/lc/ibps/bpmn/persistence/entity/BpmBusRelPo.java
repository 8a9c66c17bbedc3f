/*
 * Persistence entity linking a process instance and its definition key to a business key and BO
 * code, with a creation time.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class BpmBusRelPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String procInstId;
	private String procDefKey;
	/**
	 * Spelled businesskey here, unlike bizKey on BpmInstPo; both are plain strings, and this class
	 * keeps no tie between them.
	 */
	private String businesskey;
	private String boCode;
	private Date createTime;

	public String getProcInstId() { return procInstId; }
	public void setProcInstId(String procInstId) { this.procInstId = procInstId; }
	public String getProcDefKey() { return procDefKey; }
	public void setProcDefKey(String procDefKey) { this.procDefKey = procDefKey; }
	public String getBusinesskey() { return businesskey; }
	public void setBusinesskey(String businesskey) { this.businesskey = businesskey; }
	public String getBoCode() { return boCode; }
	public void setBoCode(String boCode) { this.boCode = boCode; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
}
