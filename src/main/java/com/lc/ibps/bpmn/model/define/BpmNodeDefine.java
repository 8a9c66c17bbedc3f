/*
 * Models one node of a process definition as a mutable bean that also keeps graph links: lists of
 * the nodes it leads to and comes from, plus a reference to its definition. addOutgoingNode
 * updates both ends of a link at once, while the list setters replace only one side. Identity
 * rests on the node id alone.
 */
package com.lc.ibps.bpmn.model.define;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/** A node of a definition; equal by node id. The links to other nodes and to the definition are left out of JSON. */
public class BpmNodeDefine implements IBpmNodeDefine, Serializable {
	private static final long serialVersionUID = 1L;
	private String nodeId;
	private String name;
	private NodeType type;
	/**
	 * Starts as an empty object rather than null, as do the list fields below, so the getters
	 * return something usable until a setter replaces it.
	 */
	private NodeAttributes localProperties = new NodeAttributes();
	private List<Button> buttons = new ArrayList<Button>();
	private List<BpmIdentity> userRules = new ArrayList<BpmIdentity>();
	/**
	 * If A leads to B, then B sits in A's outgoing list and A sits in B's incoming list.
	 * Serializing both lists would recurse without end, which is why their getters are ignored.
	 */
	private List<IBpmNodeDefine> outgoingNodeList = new ArrayList<IBpmNodeDefine>();
	private List<IBpmNodeDefine> incomingNodeList = new ArrayList<IBpmNodeDefine>();
	private IBpmProcDefine<?> bpmProcDefine;

	public BpmNodeDefine() {}
	public BpmNodeDefine(String nodeId, String name, NodeType type) { this.nodeId = nodeId; this.name = name; this.type = type; }

	/** links this node to the given one in both directions */
	public void addOutgoingNode(BpmNodeDefine node) {
		// Reads the other node's private list directly, which is why the parameter is the concrete
		// class. Nothing checks for duplicates, so linking A to B twice lists each node twice.
		outgoingNodeList.add(node);
		node.incomingNodeList.add(this);
	}

	public String getNodeId() { return nodeId; }
	public void setNodeId(String nodeId) { this.nodeId = nodeId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public NodeType getType() { return type; }
	public void setType(NodeType type) { this.type = type; }
	public NodeAttributes getLocalProperties() { return localProperties; }
	public void setLocalProperties(NodeAttributes localProperties) { this.localProperties = localProperties; }
	public List<Button> getButtons() { return buttons; }
	public void setButtons(List<Button> buttons) { this.buttons = buttons; }
	public List<BpmIdentity> getUserRules() { return userRules; }
	public void setUserRules(List<BpmIdentity> userRules) { this.userRules = userRules; }
	@JsonIgnore
	public List<IBpmNodeDefine> getOutgoingNodeList() { return outgoingNodeList; }
	public void setOutgoingNodeList(List<IBpmNodeDefine> outgoingNodeList) { this.outgoingNodeList = outgoingNodeList; }
	@JsonIgnore
	public List<IBpmNodeDefine> getIncomingNodeList() { return incomingNodeList; }
	public void setIncomingNodeList(List<IBpmNodeDefine> incomingNodeList) { this.incomingNodeList = incomingNodeList; }
	@JsonIgnore
	public IBpmProcDefine<?> getBpmProcDefine() { return bpmProcDefine; }
	public void setBpmProcDefine(IBpmProcDefine<?> bpmProcDefine) { this.bpmProcDefine = bpmProcDefine; }

	@Override
	public boolean equals(Object o) {
		// Matches any IBpmNodeDefine by getNodeId, not only this class; two nodes whose ids are
		// both null are equal.
		return this == o || (o instanceof IBpmNodeDefine && Objects.equals(nodeId, ((IBpmNodeDefine) o).getNodeId()));
	}
	@Override
	public int hashCode() { return Objects.hashCode(nodeId); }
	@Override
	public String toString() { return type + ":" + nodeId; }
}
