/*
 * Persistence entity holding a definition's two XML texts and its settings text as plain strings,
 * with no parsing or checks.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class BpmDefineXmlPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String defXml;
	private String bpmnXml;
	/**
	 * Settings kept as unparsed text, null until set.
	 */
	private String defSetting;

	public String getDefXml() { return defXml; }
	public void setDefXml(String defXml) { this.defXml = defXml; }
	public String getBpmnXml() { return bpmnXml; }
	public void setBpmnXml(String bpmnXml) { this.bpmnXml = bpmnXml; }
	public String getDefSetting() { return defSetting; }
	public void setDefSetting(String defSetting) { this.defSetting = defSetting; }
}
