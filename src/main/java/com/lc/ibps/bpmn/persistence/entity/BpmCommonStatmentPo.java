/*
 * Persistence entity for a statement value tied to an action, with a default flag, an ordering
 * number and creator details.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class BpmCommonStatmentPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String value;
	private String action;
	/**
	 * A String rather than a boolean, so the values it may take are set by callers and not checked
	 * here.
	 */
	private String isDefault;
	/**
	 * A boxed Integer, so it may be null; unboxing a null into int throws NullPointerException.
	 */
	private Integer sn;
	private String createBy;
	private Date createTime;

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getIsDefault() { return isDefault; }
	public void setIsDefault(String isDefault) { this.isDefault = isDefault; }
	public Integer getSn() { return sn; }
	public void setSn(Integer sn) { this.sn = sn; }
	public String getCreateBy() { return createBy; }
	public void setCreateBy(String createBy) { this.createBy = createBy; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
}
