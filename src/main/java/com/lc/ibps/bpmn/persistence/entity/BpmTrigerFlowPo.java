/*
 * Persistence entity mapping a definition id, a node id and an action to the key and name of
 * another flow, all as plain strings.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class BpmTrigerFlowPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String defId;
	private String nodeId;
	private String action;
	/**
	 * Key and name are stored side by side; nothing here checks that they belong to the same flow.
	 */
	private String trigerFlowKey;
	private String trigerFlowName;

	public String getDefId() { return defId; }
	public void setDefId(String defId) { this.defId = defId; }
	public String getNodeId() { return nodeId; }
	public void setNodeId(String nodeId) { this.nodeId = nodeId; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getTrigerFlowKey() { return trigerFlowKey; }
	public void setTrigerFlowKey(String trigerFlowKey) { this.trigerFlowKey = trigerFlowKey; }
	public String getTrigerFlowName() { return trigerFlowName; }
	public void setTrigerFlowName(String trigerFlowName) { this.trigerFlowName = trigerFlowName; }
}
