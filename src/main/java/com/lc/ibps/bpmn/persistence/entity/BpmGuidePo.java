/*
 * Persistence entity storing a text called context against a definition id, with creator and
 * updater names and times.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class BpmGuidePo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	/**
	 * A plain id string; this class does not check that a matching definition exists, and it does
	 * not stop several rows from sharing one defId.
	 */
	private String defId;
	private String context;
	private String createBy;
	private Date createTime;
	private String updateBy;
	private Date updateTime;

	public String getDefId() { return defId; }
	public void setDefId(String defId) { this.defId = defId; }
	public String getContext() { return context; }
	public void setContext(String context) { this.context = context; }
	public String getCreateBy() { return createBy; }
	public void setCreateBy(String createBy) { this.createBy = createBy; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public String getUpdateBy() { return updateBy; }
	public void setUpdateBy(String updateBy) { this.updateBy = updateBy; }
	public Date getUpdateTime() { return updateTime; }
	public void setUpdateTime(Date updateTime) { this.updateTime = updateTime; }
}
