/*
 * The base action body plus a backHandMode string, which is null when not given.
 */
package com.lc.ibps.bpmn.vo;

public class BpmActionRevokeVo extends BpmActionBaseVo {
	private String backHandMode;
	public String getBackHandMode() { return backHandMode; }
	public void setBackHandMode(String backHandMode) { this.backHandMode = backHandMode; }
}
