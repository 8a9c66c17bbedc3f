/*
 * Plain request holder naming a source definition id plus the key and name for its copy; unlike
 * the entities, it neither extends AbstractPo nor implements Serializable.
 */
package com.lc.ibps.bpmn.persistence.model;

public class BpmDefCopyVo {
	private String oldDefId;
	private String newDefKey;
	private String newDefName;
	public String getOldDefId() { return oldDefId; }
	public void setOldDefId(String oldDefId) { this.oldDefId = oldDefId; }
	public String getNewDefKey() { return newDefKey; }
	public void setNewDefKey(String newDefKey) { this.newDefKey = newDefKey; }
	public String getNewDefName() { return newDefName; }
	public void setNewDefName(String newDefName) { this.newDefName = newDefName; }
}
