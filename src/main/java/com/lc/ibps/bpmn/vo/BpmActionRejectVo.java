/*
 * The revoke body fields plus an int version, which is 0 when not sent.
 */
package com.lc.ibps.bpmn.vo;

public class BpmActionRejectVo extends BpmActionRevokeVo {
	private int version;
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
}
