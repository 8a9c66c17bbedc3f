/*
 * Builds and caches the node model of a process definition from its stored BPMN XML and JSON
 * settings. getBpmProcDefine looks the defId up in a concurrent map. On a miss, load parses the
 * XML into flow elements, turns each element that nodeType recognises into a node configured from
 * settings.nodes.<id>, and then links the nodes along sequence flows. The lookups for start, end,
 * single node and the nodes after the start all filter the cached node list, so they give an empty
 * list or null for a definition that cannot be loaded. evict drops a model so that the next read
 * rebuilds it.
 */
package com.lc.ibps.bpmn.service.impl;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.xml.stream.XMLInputFactory;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.helper.BpmButtonConfig;
import com.lc.ibps.bpmn.model.define.BpmNodeDefine;
import com.lc.ibps.bpmn.model.define.BpmProcDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.model.form.ExtForm;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;

/** The node model of a definition: its deployed BPMN XML (the designer XML while a draft) plus its settings, cached per defId. */
@Service
public class BpmDefineReaderImpl implements IBpmDefineReader {
	/**
	 * One shared Jackson mapper, used to parse the settings and to convert JSON subtrees into
	 * model objects.
	 */
	private static final ObjectMapper M = JacksonUtil.getMapper();
	/**
	 * behindGateways steps through nodes of these types instead of returning them.
	 */
	private static final List<NodeType> GATEWAYS = List.of(NodeType.EXCLUSIVEGATEWAY, NodeType.INCLUSIVEGATEWAY, NodeType.PARALLELGATEWAY);
	/**
	 * Holds one model per defId; only successful loads are stored, and an entry stays until evict
	 * removes it, so a changed definition keeps its old model until then.
	 */
	private final Map<String, BpmProcDefine<BpmProcExtendDefine>> cache = new ConcurrentHashMap<>();
	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	@Lazy
	private BpmDefineXmlRepository bpmDefineXmlRepository;

	/**
	 * Any parse failure becomes a BaseException carrying the parser message, and XML that parses
	 * but has no main process is rejected as well.
	 */
	public static BpmnModel parse(String xml) {
		BpmnModel model;
		try {
			XMLInputFactory f = XMLInputFactory.newInstance();
			// DTD support and external entities are turned off, so the parser reads only the given
			// string and fetches no outside content.
			f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			model = new BpmnXMLConverter().convertToBpmnModel(f.createXMLStreamReader(new StringReader(xml)));
		} catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义XML无法解析：" + e.getMessage(), e);
		}
		if (model.getMainProcess() == null) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义XML中没有流程");
		}
		return model;
	}

	// null: not a node of the model (flows, pools, boundary events ...)
	public static NodeType nodeType(FlowElement e) {
		if (e instanceof StartEvent) return NodeType.START;
		if (e instanceof EndEvent) return NodeType.END;
		// A user task with loop characteristics is a multi-instance task and is typed SIGNTASK;
		// without them it is a plain USERTASK.
		if (e instanceof UserTask) return ((UserTask) e).getLoopCharacteristics() != null ? NodeType.SIGNTASK : NodeType.USERTASK;
		if (e instanceof ExclusiveGateway) return NodeType.EXCLUSIVEGATEWAY;
		if (e instanceof ParallelGateway) return NodeType.PARALLELGATEWAY;
		if (e instanceof InclusiveGateway) return NodeType.INCLUSIVEGATEWAY;
		if (e instanceof SubProcess) return NodeType.SUBPROCESS;
		if (e instanceof CallActivity) return NodeType.CALLACTIVITY;
		// SubProcess and CallActivity are Activities too, so they must be tested before this
		// fallback, which maps every remaining Activity to SERVICETASK.
		return e instanceof Activity ? NodeType.SERVICETASK : null;
	}

	// the elements of the process, those of embedded sub-processes after them
	public static List<FlowElement> elements(BpmnModel model) {
		// Works on a copy, so the model itself is not changed; the loop reads size again on each
		// pass, so nested sub-processes are expanded as well. Example: main [A, S1], S1 holding
		// [B, S2], S2 holding [C] gives [A, S1, B, S2, C].
		List<FlowElement> all = new ArrayList<>(model.getMainProcess().getFlowElements());
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof SubProcess) {
				all.addAll(((SubProcess) all.get(i)).getFlowElements());
			}
		}
		return all;
	}

	/**
	 * Call this after a definition's XML or settings change; until then getBpmProcDefine keeps
	 * returning the old cached model.
	 */
	public void evict(String defId) {
		cache.remove(defId);
	}

	// null when the definition or its XML is missing
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IBpmProcExtendDefine> IBpmProcDefine<T> getBpmProcDefine(String defId) {
		// An empty id returns null without touching the cache or the database.
		if (StringUtil.isEmpty(defId)) {
			return null;
		}
		BpmProcDefine<BpmProcExtendDefine> def = cache.get(defId);
		// A null load is not cached, so a missing definition is read from the database again on
		// each call.
		if (def == null) {
			def = load(defId);
			if (def != null) {
				cache.put(defId, def);
			}
		}
		// The model always holds a BpmProcExtendDefine, so the caller's T must be a type that
		// object can be cast to.
		return (IBpmProcDefine<T>) def;
	}

	private BpmProcDefine<BpmProcExtendDefine> load(String defId) {
		BpmDefinePo po = bpmDefineRepository.get(defId);
		// The XML row is read only when the definition row exists; the deployed bpmnXml is used
		// first, and the designer defXml only when bpmnXml is empty.
		BpmDefineXmlPo x = po == null ? null : bpmDefineXmlRepository.get(defId);
		String xml = x == null ? null : StringUtil.isNotEmpty(x.getBpmnXml()) ? x.getBpmnXml() : x.getDefXml();
		if (StringUtil.isEmpty(xml)) {
			return null;
		}
		List<FlowElement> elements = elements(parse(xml));
		// Blank settings become an empty object, so each path(...) lookup below gives a missing
		// node rather than null.
		JsonNode settings = settings(x.getDefSetting());
		BpmProcDefine<BpmProcExtendDefine> def = new BpmProcDefine<>();
		def.setProcDefineId(defId);
		def.setProcDefineKey(po.getDefKey());
		def.setName(po.getName());
		def.setBpmProcExtendDefine(extend(settings));
		// LinkedHashMap keeps document order, so main-process nodes come before sub-process nodes;
		// an id that appears twice keeps its first position but holds the last node built.
		Map<String, BpmNodeDefine> nodes = new LinkedHashMap<>();
		for (FlowElement e : elements) {
			NodeType type = nodeType(e);
			if (type != null) {
				nodes.put(e.getId(), node(e, type, settings.path("nodes").path(e.getId()), def));
			}
		}
		// Flows are linked in a second pass because a flow can point at a node that comes later in
		// the list; a flow touching an element without a node type, such as a boundary event, is
		// skipped.
		for (FlowElement e : elements) {
			if (e instanceof SequenceFlow) {
				BpmNodeDefine source = nodes.get(((SequenceFlow) e).getSourceRef());
				BpmNodeDefine target = nodes.get(((SequenceFlow) e).getTargetRef());
				if (source != null && target != null) {
					source.addOutgoingNode(target);
				}
			}
		}
		def.setNodes(new ArrayList<>(nodes.values()));
		return def;
	}

	/**
	 * Blank input gives an empty object, and JSON that cannot be parsed gives a BaseException.
	 */
	public static JsonNode settings(String json) {
		try {
			return StringUtil.isBlank(json) ? M.createObjectNode() : M.readTree(json);
		} catch (IOException e) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义设置不是合法的JSON：" + e.getMessage(), e);
		}
	}

	/**
	 * attributes stays null unless it is a JSON object, while bo and form default to empty
	 * objects, so callers can read them without null checks; a form without a type becomes
	 * FormCategory.NONE.
	 */
	private static BpmProcExtendDefine extend(JsonNode s) {
		BpmProcExtendDefine ext = new BpmProcExtendDefine();
		ext.setExtendAttributes(s.path("attributes").isObject() ? M.convertValue(s.get("attributes"), BpmDefineAttributes.class) : null);
		ext.setBoDefine(s.path("bo").isObject() ? M.convertValue(s.get("bo"), ProcBoDefine.class) : new ProcBoDefine());
		ExtForm form = s.path("form").isObject() ? M.convertValue(s.get("form"), ExtForm.class) : new ExtForm();
		if (form.getType() == null) {
			form.setType(FormCategory.NONE);
		}
		ext.setGlobalForm(form);
		for (JsonNode v : s.path("variables")) {
			BpmVariableDefine var = M.convertValue(v, BpmVariableDefine.class);
			// A variable without a default gets an empty string, so its default value is never
			// null.
			var.setDefaultVal(var.getDefaultVal() == null ? "" : var.getDefaultVal());
			ext.getVariableList().add(var);
		}
		return ext;
	}

	// a node missing in the settings gets the first buttons of its type and no users
	private static BpmNodeDefine node(FlowElement e, NodeType type, JsonNode cfg, BpmProcDefine<?> def) {
		// Sign tasks get a SignNodeDefine, so that the sign settings below can be bound onto it.
		BpmNodeDefine n = type == NodeType.SIGNTASK ? new SignNodeDefine(e.getId(), e.getName()) : new BpmNodeDefine(e.getId(), e.getName(), type);
		n.setBpmProcDefine(def);
		if (cfg.path("attributes").isObject()) {
			n.setLocalProperties(M.convertValue(cfg.get("attributes"), NodeAttributes.class));
		}
		// Any buttons array, even an empty one, replaces the type's defaults from BpmButtonConfig;
		// the user rules are empty when there is no users array.
		n.setButtons(cfg.path("buttons").isArray() ? list(cfg.get("buttons"), Button.class) : BpmButtonConfig.getButtons(type, true));
		n.setUserRules(list(cfg.path("users"), BpmIdentity.class));
		if (n instanceof SignNodeDefine && cfg.path("sign").isObject()) {
			try {
				// readerForUpdating fills the fields of the existing SignNodeDefine from the sign
				// object and leaves fields missing from the JSON as they are.
				M.readerForUpdating(n).readValue(cfg.get("sign"));
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
		return n;
	}

	/**
	 * Converts each element of a JSON array to the given type; a missing node gives an empty list.
	 */
	private static <T> List<T> list(JsonNode array, Class<T> type) {
		List<T> list = new ArrayList<>();
		array.forEach(item -> list.add(M.convertValue(item, type)));
		return list;
	}

	// the nodes the start event leads to, those behind gateways in place of the gateways
	@Override
	public List<IBpmNodeDefine> findStartNode(String defId) {
		// Uses only the first start event; an unloadable definition or one without a start gives
		// an empty list.
		IBpmNodeDefine start = getStartEvent(defId);
		return start == null ? new ArrayList<>() : behindGateways(start.getOutgoingNodeList());
	}

	// the nodes, those behind gateways in place of the gateways
	static List<IBpmNodeDefine> behindGateways(List<IBpmNodeDefine> nodes) {
		// Works recursively, so chains of gateways are followed. Example: start -> exclusive
		// gateway -> [T1, parallel gateway -> [T2, T3]] gives [T1, T2, T3]. A task reached through
		// two gateways appears twice.
		List<IBpmNodeDefine> list = new ArrayList<>();
		for (IBpmNodeDefine n : nodes) {
			if (GATEWAYS.contains(n.getType())) {
				list.addAll(behindGateways(n.getOutgoingNodeList()));
			} else {
				list.add(n);
			}
		}
		return list;
	}

	@Override
	public IBpmNodeDefine getStartEvent(String defId) {
		// When there are several start nodes, the first one in document order is taken.
		List<IBpmNodeDefine> starts = ofType(defId, NodeType.START);
		return starts.isEmpty() ? null : starts.get(0);
	}

	@Override
	public IBpmNodeDefine getNode(String defId, String nodeId) {
		// Scans the cached nodes in order and returns null when none matches, including when the
		// definition cannot be loaded.
		return findNode(defId).stream().filter(n -> n.getNodeId().equals(nodeId)).findFirst().orElse(null);
	}

	@Override
	public List<IBpmNodeDefine> findNode(String defId) {
		IBpmProcDefine<?> def = getBpmProcDefine(defId);
		// Returns the cached model's own list, not a copy, so a change made by a caller would
		// affect every later reader.
		return def == null ? new ArrayList<>() : def.getNodes();
	}

	@Override
	public List<IBpmNodeDefine> findEndEvent(String defId) {
		return ofType(defId, NodeType.END);
	}

	private List<IBpmNodeDefine> ofType(String defId, NodeType type) {
		// Gives an empty list when the definition cannot be loaded.
		return findNode(defId).stream().filter(n -> n.getType() == type).collect(Collectors.toList());
	}
}
