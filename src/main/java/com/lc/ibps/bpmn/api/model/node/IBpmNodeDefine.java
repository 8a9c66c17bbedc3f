package com.lc.ibps.bpmn.api.model.node;

import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import java.util.List;

/**
 * A node of the process graph; incoming and outgoing lists link nodes both ways, so a walk over
 * them must guard against cycles.
 */
public interface IBpmNodeDefine {
	String getNodeId();
	String getName();
	NodeType getType();
	List<IBpmNodeDefine> getOutgoingNodeList();
	List<IBpmNodeDefine> getIncomingNodeList();
	NodeAttributes getLocalProperties();
	List<Button> getButtons();
	/** who handles the node: type starter, user, org, role, position or group, id a comma list */
	List<BpmIdentity> getUserRules();
	IBpmProcDefine<?> getBpmProcDefine();
}
