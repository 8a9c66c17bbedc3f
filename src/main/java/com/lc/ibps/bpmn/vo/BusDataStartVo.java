package com.lc.ibps.bpmn.vo;

/**
 * A plain holder of a primary key, a data string and a flow key; all three are strings and null
 * until set.
 */
public class BusDataStartVo {
	private String pk;
	private String data;
	private String flowKey;
	public String getPk() { return pk; }
	public void setPk(String pk) { this.pk = pk; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public String getFlowKey() { return flowKey; }
	public void setFlowKey(String flowKey) { this.flowKey = flowKey; }
}
