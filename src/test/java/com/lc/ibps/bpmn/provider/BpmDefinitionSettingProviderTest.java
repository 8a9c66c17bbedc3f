/*
 * Tests the setting endpoints and the node model that IBpmDefineReader builds from saved settings.
 * setting calls /setting/setting as admin and returns its data map, and ids turns node defines
 * into their node ids. The checks cover the setting response by defId, by defKey and through a
 * call activity's parent. They also cover the reader's view before and after saveSettingVo, the
 * form variables of a definition, and the button lists, using a temporary property source to
 * switch on forced button order.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;

@SuppressWarnings("unchecked")
class BpmDefinitionSettingProviderTest extends BpmDefinitionTestBase {
	@Autowired
	private IBpmDefineReader reader;
	@Autowired
	private ConfigurableEnvironment environment;

	private Map<String, Object> setting(String... params) throws Exception {
		return (Map<String, Object>) ok(call("admin", "/bpm/definition/setting/setting", null, params));
	}

	private static List<String> ids(List<IBpmNodeDefine> nodes) {
		return nodes.stream().map(IBpmNodeDefine::getNodeId).collect(Collectors.toList());
	}

	@Test
	void settingByIdByKeyAndByCallActivity() throws Exception {
		// Wraps part of the subject rule in <b> tags so the test can check, further down, that the
		// setting data returns them HTML-escaped.
		String key = key(), defId = create("admin", key, SETTING.replace("的请假", "的<b>请假</b>"));
		Map<String, Object> byId = setting("defId", defId);
		assertEquals(defId, byId.get("defId"));
		assertEquals("subProcess", byId.get("subProcess"));
		assertTrue(((String) byId.get("messageTypes")).contains("\"inner\""));
		Map<String, Object> layout = (Map<String, Object>) byId.get("bpmDefLayout");
		Map<String, Object> task = ((List<Map<String, Object>>) layout.get("listLayout")).stream().filter(n -> "SignTask1".equals(n.get("nodeId"))).findFirst().get();
		// Layout numbers come back as Double, so the expected literals are written as 370.0 rather
		// than 370; List.equals would not match an Integer.
		assertEquals(List.of("signTask", 370.0, 30.0, 100.0), List.of(task.get("nodeType"), task.get("x"), task.get("y"), task.get("width")));
		assertEquals(706.0, layout.get("width"));
		Map<String, Object> data = JacksonUtil.toMap((String) byId.get("data"));
		assertEquals("{发起人}的&lt;b&gt;请假&lt;/b&gt;", ((Map<String, Object>) data.get("attributes")).get("subjectRule"));
		Map<String, Object> nodes = (Map<String, Object>) data.get("nodes");
		assertEquals(50, ((Map<String, Object>) ((Map<String, Object>) nodes.get("SignTask1")).get("sign")).get("voteAmount"));
		// A start node saved without users comes back with an empty users list.
		assertEquals(List.of(), ((Map<String, Object>) nodes.get("StartEvent1")).get("users"));
		assertEquals(defId, setting("defKey", key).get("defId"));

		String sub = key(), subId = create("admin", sub, null), parent = key();
		// Turns UserTask2 into a call activity that calls sub. Asking for sub's setting with the
		// parent definition and node id then resolves to sub's own defId.
		String callXml = XML.replace("<userTask id=\"UserTask2\" name=\"人事备案\"/>", "<callActivity id=\"UserTask2\" name=\"子流程\" calledElement=\"" + sub + "\"/>");
		ok(call("admin", "/bpm/definition/save", JacksonUtil.toJsonString(Map.of("defKey", parent, "name", "父流程", "defXml", callXml))));
		Map<String, Object> called = setting("defKey", sub, "parentDefId", (String) def(parent).get("id"), "parentNodeId", "UserTask2");
		assertEquals(subId, called.get("defId"));
	}

	@Test
	void savedSettingsMakeTheNodeModel() throws Exception {
		String key = key(), defId = create("admin", key, SETTING);
		// The reader works on the saved draft by defId; no deployment is needed.
		SignNodeDefine sign = (SignNodeDefine) reader.getNode(defId, "SignTask1");
		assertEquals(NodeType.SIGNTASK, sign.getType());
		assertEquals(50, sign.getVoteAmount());
		assertEquals("1,5", sign.getUserRules().get(0).getId());
		// The gateway's outgoing nodes come back in this order, and the start node's next node is
		// UserTask1.
		assertEquals(List.of("SignTask1", "UserTask2"), ids(reader.getNode(defId, "ExclusiveGateway1").getOutgoingNodeList()));
		assertEquals(List.of("UserTask1"), ids(reader.findStartNode(defId)));
		assertEquals("leaveForm", reader.getBpmProcDefine(defId).getBpmProcExtendDefine().getGlobalForm().getFormValue());

		// Replaces the subject rule, and swaps the role users for an empty users list plus a
		// trigger that starts "expense" on agree.
		String other = SETTING.replace("{发起人}的请假", "新主题").replace("\"users\": [{ \"type\": \"role\", \"id\": \"role-finance\" }]",
				"\"users\": [], \"triggers\": [{ \"action\": \"agree\", \"flowKey\": \"expense\" }]");
		// saveSettingVo takes the setting as a JSON body; the reader sees the new subject on the
		// next call, and the trigger lands in ibps_bpm_triger_flow.
		ok(call("admin", "/bpm/definition/setting/saveSettingVo", JacksonUtil.toJsonString(Map.of("defId", defId, "data", other))));
		Map<String, Object> data = JacksonUtil.toMap((String) setting("defId", defId).get("data"));
		assertEquals("新主题", ((Map<String, Object>) data.get("attributes")).get("subjectRule"));
		assertEquals("新主题", reader.getBpmProcDefine(defId).getBpmProcExtendDefine().getExtendAttributes().getSubjectRule());
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_triger_flow WHERE DEF_ID_=? AND NODE_ID_='UserTask2' AND ACTION_='agree' AND TRIGER_FLOW_KEY_='expense'", defId));
	}

	@Test
	void formVarsListTheBusinessObjectAndTheVariables() throws Exception {
		String vars = (String) ok(call("admin", "/bpm/definition/setting/buildFormVars", null, "defId", create("admin", key(), SETTING)));
		List<Object> keys = JacksonUtil.getDTOList(vars, Map.class).stream().map(v -> v.get("key")).collect(Collectors.toList());
		// The business object's attributes come first, prefixed with "leave.", followed by the
		// process variable days.
		assertEquals(List.of("leave.id", "leave.title", "leave.days", "leave.reason", "leave.comment", "days"), keys);
	}

	private List<Object> buttons(String path) throws Exception {
		// Always asks for the userTask node type and returns the button aliases in answer order.
		return ((List<Map<String, Object>>) ok(call("admin", path, null, "nodeType", "userTask"))).stream().map(b -> b.get("alias")).collect(Collectors.toList());
	}

	@Test
	void buttonsOfANodeTypeInTheForcedOrderWhenSet() throws Exception {
		// editButton lists every button available to a user task; initButton lists the smaller
		// default set.
		assertEquals(List.of("agree", "reject", "rejectToPrevious", "rejectToStart", "save", "delegate", "endProcess", "print", "flowImage", "approvalHistory"),
				buttons("/bpm/definition/setting/editButton"));
		assertEquals(List.of("agree", "reject", "rejectToStart", "save", "flowImage", "approvalHistory"), buttons("/bpm/definition/setting/initButton"));
		// addFirst gives the property top precedence; the finally block removes it so later tests
		// see the default order again.
		environment.getPropertySources().addFirst(new MapPropertySource("forced", Map.of("bpm.task.button.force-order", "true")));
		try {
			// With forced order on, save moves to the front of both lists.
			assertEquals(List.of("save", "agree", "reject", "rejectToStart", "flowImage", "approvalHistory"), buttons("/bpm/definition/setting/initButton"));
			assertEquals("save", buttons("/bpm/definition/setting/editButton").get(0));
		} finally {
			environment.getPropertySources().remove("forced");
		}
	}
}
