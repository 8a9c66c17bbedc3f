/*
 * Pairs a definition id with a data string, which is kept unparsed.
 */
package com.lc.ibps.bpmn.vo;

public class BpmDefinitionSettingVo {
	private String defId;
	private String data;
	public String getDefId() { return defId; }
	public void setDefId(String defId) { this.defId = defId; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
}
