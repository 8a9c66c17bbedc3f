package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

/** Reads the execution trail (ibps_bpm_exec) against the node model. */
public class BpmExecUtil {
	/**
	 * The nodes of the steps executed before the step exec, nearest first: with direction "pre" those lying before the
	 * node in the model (the node is reachable from them), else those lying after it.
	 */
	public static List<IBpmNodeDefine> getHistoryListBpmNodeDefine(BpmExecPo exec, String defId, String nodeId, String direction) {
		IBpmDefineReader reader = AppUtil.getBean(IBpmDefineReader.class);
		IBpmNodeDefine node = reader.getNode(defId, nodeId);
		List<IBpmNodeDefine> nodes = new ArrayList<>();
		// When the node is not in the model, no step can match and the list is empty. Steps whose
		// node is no longer defined are skipped.
		for (BpmExecPo step : AppUtil.getBean(BpmExecRepository.class).findBefore(exec)) {
			IBpmNodeDefine n = reader.getNode(defId, step.getNodeId());
			// For "pre" the step's node must reach nodeId through outgoing flows; otherwise the
			// node must reach the step's node. A step at the node itself counts only when a loop
			// leads back to it.
			if (n != null && node != null && ("pre".equals(direction) ? reaches(n, nodeId, new HashSet<>()) : reaches(node, n.getNodeId(), new HashSet<>()))) {
				nodes.add(n);
			}
		}
		return nodes;
	}

	/**
	 * Depth-first over outgoing flows. The target is tested before seen, and seen stops the walk
	 * from circling a loop forever.
	 */
	private static boolean reaches(IBpmNodeDefine from, String nodeId, Set<String> seen) {
		for (IBpmNodeDefine n : from.getOutgoingNodeList()) {
			if (n.getNodeId().equals(nodeId) || seen.add(n.getNodeId()) && reaches(n, nodeId, seen)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the node lies in a branch of a parallel or inclusive gateway: walking back ("pre") an unmatched fork is
	 * met, walking forward (else) an unmatched join.
	 */
	public static boolean hasAndOrGateway(String procInstId, String nodeId, String direction) {
		BpmInstPo inst = AppUtil.getBean(BpmInstRepository.class).getWithHistory(procInstId);
		IBpmNodeDefine node = inst == null ? null : AppUtil.getBean(IBpmDefineReader.class).getNode(inst.getProcDefId(), nodeId);
		return node != null && branch(node, "pre".equals(direction), 0, new HashSet<>());
	}

	private static boolean branch(IBpmNodeDefine node, boolean back, int depth, Set<String> seen) {
		for (IBpmNodeDefine n : back ? node.getIncomingNodeList() : node.getOutgoingNodeList()) {
			// seen is shared by all paths, so each node is walked once, from the first path that
			// reaches it and with that path's depth.
			if (!seen.add(n.getNodeId())) {
				continue;
			}
			int d = depth;
			if (n.getType() == NodeType.PARALLELGATEWAY || n.getType() == NodeType.INCLUSIVEGATEWAY) {
				// A fork met walking back (a join walking forward) closes the innermost open
				// gateway. At depth 0 none is open, so the node's own branch starts here. d-- runs
				// only when the size test holds.
				if ((back ? n.getOutgoingNodeList() : n.getIncomingNodeList()).size() > 1 && d-- == 0) {
					return true;
				}
				// A join met walking back (a fork walking forward) opens a level that its partner
				// must close before an unmatched one counts.
				if ((back ? n.getIncomingNodeList() : n.getOutgoingNodeList()).size() > 1) {
					d++;
				}
			}
			if (branch(n, back, d, seen)) {
				return true;
			}
		}
		return false;
	}
}
