/*
 * Mutable, serializable bag of per-node settings with defaults set at construction. The jump type
 * starts as "common", the reject type and reject section start empty, and both hide flags start
 * false.
 */
package com.lc.ibps.bpmn.api.model.define;

import java.io.Serializable;

/** Per-node settings; jumpType may combine keys of JumpType ("common,select"). rejectType "forbidden"/"section"/...; rejectSection: node ids. */
public class NodeAttributes implements Serializable {
	private static final long serialVersionUID = 1L;
	private String jumpType = "common";
	/**
	 * Starts empty rather than null, so a node that sets nothing can be compared or split without
	 * a null check.
	 */
	private String rejectType = "";
	private String rejectSection = "";
	private boolean hidePath;
	private boolean hideOpinion;
	public String getJumpType() { return jumpType; }
	public void setJumpType(String jumpType) { this.jumpType = jumpType; }
	public String getRejectType() { return rejectType; }
	public void setRejectType(String rejectType) { this.rejectType = rejectType; }
	public String getRejectSection() { return rejectSection; }
	public void setRejectSection(String rejectSection) { this.rejectSection = rejectSection; }
	public boolean isHidePath() { return hidePath; }
	public void setHidePath(boolean hidePath) { this.hidePath = hidePath; }
	public boolean isHideOpinion() { return hideOpinion; }
	public void setHideOpinion(boolean hideOpinion) { this.hideOpinion = hideOpinion; }
}
