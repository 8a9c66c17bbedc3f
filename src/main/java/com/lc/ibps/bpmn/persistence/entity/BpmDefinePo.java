/*
 * Persistence entity for a process definition row: name, key, category, status, engine ids,
 * version fields, bound business object, test or run state, both XML texts and audit fields. The
 * definition id has no field of its own; it is the inherited row id, read and written through
 * getDefId and setDefId. Apart from that pair, the class is plain getters and setters with no
 * checks.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;

public class BpmDefinePo extends AbstractPo implements IBpmDefine {
	private static final long serialVersionUID = 1L;
	private String name;
	private String defKey;
	private String desc;
	private String typeId;
	private String typeName;
	private String status;
	private String bpmnDefId;
	private String bpmnDeployId;
	/**
	 * A boxed Integer, so it is null until set, and callers that unbox it into int must handle
	 * that.
	 */
	private Integer version;
	private String mainDefId;
	/**
	 * A flag kept as a String rather than a boolean, so its allowed values are not enforced here.
	 */
	private String isMain;
	private String reason;
	private String boCode;
	/**
	 * A boxed Integer paired with boCode, null until set.
	 */
	private Integer boVersion;
	// test: being tried (cleanData works), run: official
	private String testStatus;
	/**
	 * defXml and bpmnXml hold whole XML texts as strings; nothing here parses or validates them.
	 */
	private String defXml;
	private String bpmnXml;
	/**
	 * A primitive boolean, so it reads false until set and can never be null, unlike the boxed
	 * fields above.
	 */
	private boolean favorites;
	private String createBy;
	private Date createTime;
	private String updateBy;
	private Date updateTime;

	// the definition id is the row id
	public String getDefId() { return id; }
	/**
	 * A null argument is ignored and the existing id is kept. For example, with id "d1",
	 * setDefId(null) leaves getDefId returning "d1", while setDefId("d2") changes it to "d2".
	 */
	public void setDefId(String defId) { if (defId != null) this.id = defId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDefKey() { return defKey; }
	public void setDefKey(String defKey) { this.defKey = defKey; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	public String getTypeId() { return typeId; }
	public void setTypeId(String typeId) { this.typeId = typeId; }
	public String getTypeName() { return typeName; }
	public void setTypeName(String typeName) { this.typeName = typeName; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getBpmnDefId() { return bpmnDefId; }
	public void setBpmnDefId(String bpmnDefId) { this.bpmnDefId = bpmnDefId; }
	public String getBpmnDeployId() { return bpmnDeployId; }
	public void setBpmnDeployId(String bpmnDeployId) { this.bpmnDeployId = bpmnDeployId; }
	public Integer getVersion() { return version; }
	public void setVersion(Integer version) { this.version = version; }
	public String getMainDefId() { return mainDefId; }
	public void setMainDefId(String mainDefId) { this.mainDefId = mainDefId; }
	public String getIsMain() { return isMain; }
	public void setIsMain(String isMain) { this.isMain = isMain; }
	public String getReason() { return reason; }
	public void setReason(String reason) { this.reason = reason; }
	public String getBoCode() { return boCode; }
	public void setBoCode(String boCode) { this.boCode = boCode; }
	public Integer getBoVersion() { return boVersion; }
	public void setBoVersion(Integer boVersion) { this.boVersion = boVersion; }
	public String getTestStatus() { return testStatus; }
	public void setTestStatus(String testStatus) { this.testStatus = testStatus; }
	public String getDefXml() { return defXml; }
	public void setDefXml(String defXml) { this.defXml = defXml; }
	public String getBpmnXml() { return bpmnXml; }
	public void setBpmnXml(String bpmnXml) { this.bpmnXml = bpmnXml; }
	public boolean isFavorites() { return favorites; }
	public void setFavorites(boolean favorites) { this.favorites = favorites; }
	public String getCreateBy() { return createBy; }
	public void setCreateBy(String createBy) { this.createBy = createBy; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public String getUpdateBy() { return updateBy; }
	public void setUpdateBy(String updateBy) { this.updateBy = updateBy; }
	public Date getUpdateTime() { return updateTime; }
	public void setUpdateTime(Date updateTime) { this.updateTime = updateTime; }
}
