/*
 * Produces two JSON strings from a process model. The first is the definition's settings document,
 * merging the stored settings with the model's defaults. The second is the list of form variables,
 * drawn from the business object's fields and from the process variables. Stored values win over
 * defaults, except each node's name and type, which are rewritten from the model.
 */
package com.lc.ibps.bpmn.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.service.impl.BpmDefineReaderImpl;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;

public class BpmDefineDataBuilder {
	private static final ObjectMapper M = JacksonUtil.getMapper();

	// the stored settings, with the model's defaults for what they leave out; each start, user and sign node gets an entry
	public static String build(String defId, IBpmProcDefine<IBpmProcExtendDefine> procDefine) {
		BpmDefineXmlPo xml = AppUtil.getBean(BpmDefineXmlRepository.class).get(defId);
		ObjectNode root = (ObjectNode) BpmDefineReaderImpl.settings(xml == null ? null : xml.getDefSetting());
		// Defaults come from a fresh attributes object and the stored keys are laid over them, so
		// a stored value replaces its default and any missing key is filled in.
		ObjectNode attributes = M.valueToTree(new BpmDefineAttributes());
		if (root.path("attributes").isObject()) {
			attributes.setAll((ObjectNode) root.get("attributes"));
		}
		root.set("attributes", attributes);
		// has() is true for a stored null, so an explicit null form is kept.
		if (!root.has("form")) {
			root.set("form", M.valueToTree(procDefine.getBpmProcExtendDefine().getGlobalForm()));
		}
		if (!root.has("variables")) {
			root.putArray("variables");
		}
		// A missing nodes entry, or one that is not an object, is replaced by an empty object.
		ObjectNode nodes = root.path("nodes").isObject() ? (ObjectNode) root.get("nodes") : root.putObject("nodes");
		for (IBpmNodeDefine n : procDefine.getNodes()) {
			// Stored entries for other node types are left as they are.
			if (n.getType() != NodeType.START && n.getType() != NodeType.USERTASK && n.getType() != NodeType.SIGNTASK) {
				continue;
			}
			ObjectNode node = nodes.path(n.getNodeId()).isObject() ? (ObjectNode) nodes.get(n.getNodeId()) : nodes.putObject(n.getNodeId());
			// Name and type are always refreshed from the model; the other keys are only added
			// when missing.
			node.put("name", n.getName());
			node.put("type", n.getType().getKey());
			putIfAbsent(node, "attributes", n.getLocalProperties());
			putIfAbsent(node, "buttons", n.getButtons());
			putIfAbsent(node, "users", n.getUserRules());
			if (n instanceof SignNodeDefine) {
				SignNodeDefine sign = (SignNodeDefine) n;
				ObjectNode s = M.createObjectNode().put("decideType", sign.getDecideType()).put("voteType", sign.getVoteType())
						.put("voteAmount", sign.getVoteAmount()).put("followMode", sign.getFollowMode());
				putIfAbsent(node, "sign", s);
			}
		}
		return root.toString();
	}

	/**
	 * An existing key is kept even when its value is null. A JsonNode value is set as it is;
	 * anything else is converted first.
	 */
	private static void putIfAbsent(ObjectNode node, String name, Object value) {
		if (!node.has(name)) {
			node.set(name, value instanceof JsonNode ? (JsonNode) value : M.valueToTree(value));
		}
	}

	// [{key, name, source}]: the fields of the business object (key <bo>.<field>, source bo), then the variables (source var)
	public static String buildFormVars(IBpmProcDefine<IBpmProcExtendDefine> procDefine) {
		ArrayNode vars = M.createArrayNode();
		ProcBoDefine bo = procDefine.getBpmProcExtendDefine().getBoDefine();
		if (bo != null && bo.getKey() != null) {
			IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
			APIResult<BoDefPo> boDef = boDefService.getByCode(bo.getKey());
			// A failed lookup or a failed field listing adds no bo entries and raises nothing, and
			// the variables are still appended.
			APIResult<String> manage = boDef.isSuccess() ? boDefService.manage(boDef.getData().getId()) : null;
			if (manage != null && manage.isSuccess()) {
				for (JsonNode f : BpmDefineReaderImpl.settings(manage.getData()).path("fields")) {
					// A business object with key order and a field with code amount yields the key
					// order.amount.
					vars.addObject().put("key", bo.getKey() + "." + f.path("code").asText()).put("name", f.path("name").asText()).put("source", "bo");
				}
			}
		}
		((BpmProcExtendDefine) procDefine.getBpmProcExtendDefine()).getVariableList()
				.forEach(v -> vars.addObject().put("key", v.getKey()).put("name", v.getName()).put("source", "var"));
		return vars.toString();
	}
}
