/*
 * Resolves who handles a node as user and party identities. Users already chosen for the node in
 * the thread's current command take precedence over the node's configured rules. Each rule is
 * turned into identities of one kind: the starter, users, or parties of a group kind. Results are
 * de-duplicated by a "kind:id" key and kept in first-seen order. getByNode loads the instance,
 * including ended ones, and resolves the node with the instance's creator as the starter.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * Who handles a node: the users chosen for it in the running command (transit variable bpm_node_users_), else the
 * node's user rules. Result: users (type user) and parties (type group, groupType org, role, position or group).
 */
@Service
public class BpmIdentityServiceImpl implements BpmIdentityService {
	/**
	 * Transit-variable key. Its value maps a node id to the identities chosen for that node.
	 */
	public static final String NODE_USERS = "bpm_node_users_";
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private BpmInstRepository bpmInstRepository;

	@Override
	@SuppressWarnings("unchecked")
	public List<BpmIdentity> findByDefIdNodeIdData(String startId, String defId, String instId, String nodeId, boolean runtimePreview, boolean preview) {
		ActionCmd cmd = BpmnContextUtil.getThreadCmd(instId);
		// The thread's command is looked up by instance id. With no command, or no chosen map, the
		// node's rules apply.
		Map<String, List<BpmIdentity>> chosen = cmd == null ? null : (Map<String, List<BpmIdentity>>) cmd.getTransitVars(NODE_USERS);
		List<BpmIdentity> rules = chosen == null ? null : chosen.get(nodeId);
		// Only a missing entry falls back to the rules. An empty list chosen for the node stays
		// empty and yields no handlers.
		if (rules == null) {
			IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
			rules = node == null || node.getUserRules() == null ? new ArrayList<>() : node.getUserRules();
		}
		Map<String, BpmIdentity> found = new LinkedHashMap<>();
		for (BpmIdentity rule : rules) {
			// A rule with no type counts as a user rule.
			String type = StringUtil.isEmpty(rule.getType()) ? BpmIdentity.TYPE_USER : rule.getType();
			// A starter rule ignores the rule's ids and always resolves to startId.
			if ("starter".equals(type)) {
				found.putIfAbsent("user:" + startId, user(startId));
				continue;
			}
			// A group with a groupType takes that groupType as its party kind, and any other type
			// is used as the kind itself. For example, type group with groupType org and id "7"
			// gives the key "org:7".
			String party = BpmIdentity.TYPE_GROUP.equals(type) && StringUtil.isNotEmpty(rule.getGroupType()) ? rule.getGroupType() : type;
			// The id is a comma list. " a,,b " yields a and b, because blank pieces are skipped
			// after trimming.
			for (String id : StringUtil.isEmpty(rule.getId()) ? new String[0] : rule.getId().split(",")) {
				id = id.trim();
				if (id.isEmpty()) {
					continue;
				}
				// User and employee rules share the "user:" key, so the same id from both kinds is
				// listed once.
				if (BpmIdentity.TYPE_USER.equals(type) || "employee".equals(type)) {
					found.putIfAbsent("user:" + id, user(id));
				} else {
					found.putIfAbsent(party + ":" + id, new BpmIdentity(id, PartyUtil.getPartyName(id), BpmIdentity.TYPE_GROUP, party));
				}
			}
		}
		return new ArrayList<>(found.values());
	}

	@Override
	public List<BpmIdentity> getByNode(String instId, String nodeId, boolean extract) {
		BpmInstPo inst = bpmInstRepository.getWithHistory(instId);
		return inst == null ? new ArrayList<>() : findByDefIdNodeIdData(inst.getCreateBy(), inst.getProcDefId(), instId, nodeId, true, true);
	}

	private BpmIdentity user(String id) {
		return new BpmIdentity(id, PartyUtil.getUserName(id), BpmIdentity.TYPE_USER, null);
	}
}
