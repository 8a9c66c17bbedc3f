/*
 * Node definition for a countersign task. It extends BpmNodeDefine, and both constructors set the
 * node type to SIGNTASK. It adds the voting rules and a map of handlers for each privilege. The
 * defaults are agree-decides, percent voting at 100 and complete follow mode, and the privilege
 * map starts empty.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.model.define.BpmNodeDefine;

/** A multi-instance user task (countersign). */
public class SignNodeDefine extends BpmNodeDefine {
	private static final long serialVersionUID = 1L;
	/** "agree"/"refuse": which votes decide */
	private String decideType = "agree";
	/** "amount"/"percent" */
	private String voteType = "percent";
	/**
	 * Read this together with voteType. Under the default "percent" the 100 is a share of the
	 * votes, and under "amount" it is a count of votes.
	 */
	private int voteAmount = 100;
	/** "complete": wait for all; "direct": end as soon as decided */
	private String followMode = "complete";
	/** by PrivilegeMode key, the handlers granted it */
	private Map<String, List<BpmIdentity>> privileges = new HashMap<String, List<BpmIdentity>>();

	public SignNodeDefine() { setType(NodeType.SIGNTASK); }
	public SignNodeDefine(String nodeId, String name) { super(nodeId, name, NodeType.SIGNTASK); }

	public String getDecideType() { return decideType; }
	public void setDecideType(String decideType) { this.decideType = decideType; }
	public String getVoteType() { return voteType; }
	public void setVoteType(String voteType) { this.voteType = voteType; }
	public int getVoteAmount() { return voteAmount; }
	public void setVoteAmount(int voteAmount) { this.voteAmount = voteAmount; }
	public String getFollowMode() { return followMode; }
	public void setFollowMode(String followMode) { this.followMode = followMode; }
	public Map<String, List<BpmIdentity>> getPrivileges() { return privileges; }
	/**
	 * Replaces the map itself. If null is passed, getPrivileges returns null instead of the
	 * default empty map.
	 */
	public void setPrivileges(Map<String, List<BpmIdentity>> privileges) { this.privileges = privileges; }
}
