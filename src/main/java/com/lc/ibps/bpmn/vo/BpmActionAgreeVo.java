/*
 * Extends the base action body with nodeUsers text, a directHandlerSign string and an int version.
 */
package com.lc.ibps.bpmn.vo;

public class BpmActionAgreeVo extends BpmActionBaseVo {
	private String nodeUsers;
	private String directHandlerSign;
	/**
	 * A primitive int, so an omitted version reads as 0 rather than null.
	 */
	private int version;
	public String getNodeUsers() { return nodeUsers; }
	public void setNodeUsers(String nodeUsers) { this.nodeUsers = nodeUsers; }
	public String getDirectHandlerSign() { return directHandlerSign; }
	public void setDirectHandlerSign(String directHandlerSign) { this.directHandlerSign = directHandlerSign; }
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
}
