/*
 * Tests instance history, approvals and diagrams on one instance driven through UserTask1, the
 * sign node and a reject back to UserTask1. run does this through the inherited begin and act
 * before each test; the tests then read the result through flowHistory, nodeApproval, nodeExecutor
 * and the flow image endpoints. deploy saves, configures and deploys a definition. startCallMain
 * uses it to build a main process whose call activity starts a sub-instance, and callSub reads
 * that sub-instance's approvals. Some tests replace defId and instId with new ones before
 * asserting.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.core.util.JacksonUtil;

/** History and diagrams of an instance that went through agree (UserTask1), a sign node (agree, reject) and a reject back to UserTask1, where it waits */
@SuppressWarnings("unchecked")
class BpmHistoryTest extends BpmTaskTestBase {
	/**
	 * Business key of the instance, read after the first agree and used for the lookups by defKey
	 * and bizKey.
	 */
	private String bizKey;

	@BeforeEach
	void run() throws Exception {
		ok(act("lisi", "agree", "taskId", begin(5), "opinion", "同意"));
		bizKey = jdbc.queryForObject("SELECT BIZ_KEY_ FROM ibps_bpm_inst WHERE ID_=?", String.class, instId);
		// admin agrees one of the two sign tasks, and zhaoliu rejects the other with UserTask1 as
		// destination, so the instance waits at UserTask1 again.
		ok(act("admin", "agree", "taskId", tasks("SignTask1").get(0), "opinion", "可以"));
		ok(act("zhaoliu", "reject", "taskId", task("SignTask1"), "actionName", "reject", "opinion", "不同意", "destination", "UserTask1"));
	}

	private String task() {
		return task("UserTask1");
	}

	private List<Map<String, Object>> history(String json) throws Exception {
		return (List<Map<String, Object>>) ok(call("zhangsan", "/bpm/instance/flowHistory", json));
	}

	@Test
	void flowHistoryByInstTaskOrKeysWithoutSkippedFirstNode() throws Exception {
		List<Map<String, Object>> h = history("{\"instId\":\"" + instId + "\"}");
		// Four entries in flow order; the last is the pending UserTask1 task.
		assertEquals(List.of("UserTask1:agree", "SignTask1:agree", "SignTask1:reject", "UserTask1:pending"), h.stream().map(a -> a.get("nodeId") + ":" + a.get("status")).toList());
		assertEquals("李四", h.get(0).get("auditorName"));
		assertEquals("不同意", h.get(2).get("opinion"));
		// Looking up by the waiting task's id gives the same list; looking up by defKey plus
		// bizKey gives as many entries.
		assertEquals(h, history("{\"taskId\":\"" + task() + "\"}"));
		assertEquals(h.size(), history("{\"defKey\":\"" + key + "\",\"bizKey\":\"" + bizKey + "\"}").size());
		// With no id at all and ignoreInstIdNull true, the answer is state 300.
		assertEquals(300, call("zhangsan", "/bpm/instance/flowHistory", "{\"ignoreInstIdNull\":true}").get("state"));
		begin(2, "\"skipFirstNode\": false", "\"skipFirstNode\": true");
		// After begin runs again with skipFirstNode switched to true, the history of instId holds
		// only UserTask2.
		assertEquals(List.of("UserTask2"), history("{\"instId\":\"" + instId + "\"}").stream().map(a -> a.get("nodeId")).toList());
	}

	private List<String> sign(Object batch) throws Exception {
		// The batch value from the history map is passed on as a String parameter.
		List<Map<String, Object>> sign = (List<Map<String, Object>>) ok(call("zhangsan", "/bpm/instance/flowHistorySign", null, "batch", (String) batch));
		return sign.stream().map(a -> a.get("auditorName") + ":" + a.get("status")).toList();
	}

	@Test
	void flowHistorySignByBatchListsEachRound() throws Exception {
		// A second round: lisi agrees UserTask1 again, and admin agrees one new sign task.
		ok(act("lisi", "agree", "taskId", task(), "opinion", "同意"));
		ok(act("admin", "agree", "taskId", tasks("SignTask1").get(0), "opinion", "可以"));
		List<Map<String, Object>> h = history("{\"instId\":\"" + instId + "\"}");
		// h.get(1) belongs to the first sign round (admin agree, zhaoliu reject). h.get(4) belongs
		// to the second, where the other task is still pending with no auditor.
		assertEquals(List.of("系统管理员:agree", "赵六:reject"), sign(h.get(1).get("batch")));
		assertEquals(List.of("系统管理员:agree", "null:pending"), sign(h.get(4).get("batch")));
	}

	@Test
	void flowHistoryCallSubListsTheSubInstances() throws Exception {
		// Replaces UserTask1 with a call activity that calls the inherited definition key, so
		// starting this definition runs that one as a sub-instance.
		String xml = XML.replace("<userTask id=\"UserTask1\" name=\"部门经理审批\"/>", "<callActivity id=\"UserTask1\" name=\"子流程\" calledElement=\"" + key + "\"/>");
		defId = deploy(key(), xml, SETTING);
		String parentId = (String) start("{\"days\":2}").get("proInstId");
		// The sub-instance waits at its UserTask1 with no auditor yet.
		assertEquals(List.of("UserTask1:pending:null"), callSub(parentId, "UserTask1"));
	}

	/**
	 * Saves, configures and deploys a definition in that order, and returns the platform defId.
	 */
	private String deploy(String key, String xml, String setting) throws Exception {
		ok(call("admin", "/bpm/definition/save", JacksonUtil.toJsonString(Map.of("defKey", key, "name", key, "defXml", xml))));
		String id = (String) def(key).get("id");
		ok(call("admin", "/bpm/definition/setting/saveSetting", null, "defId", id, "data", setting));
		ok(call("admin", "/bpm/definition/deploy", null, "defId", id));
		return id;
	}

	// the one sub-instance's approvals (node:status:auditor)
	private List<String> callSub(String instId, String nodeId) throws Exception {
		// Fails unless exactly one sub-instance list comes back.
		List<List<Map<String, Object>>> subs = (List<List<Map<String, Object>>>) ok(call("zhangsan", "/bpm/instance/flowHistoryCallSub", null, "instId", instId, "nodeId", nodeId));
		assertEquals(1, subs.size());
		return subs.get(0).stream().map(a -> a.get("nodeId") + ":" + a.get("status") + ":" + a.get("auditorName")).toList();
	}

	/** callmain (its call activity Call1 runs subp, whose ST1 is wangwu's) started as zhangsan; ST1's task as wangwu finds it */
	private String startCallMain() throws Exception {
		String sub = key();
		// ST1 of the sub process is assigned to user id 4 and offers agree and endProcess buttons.
		String subId = deploy(sub, read("src/test/resources/bpmn/subp.bpmn"), "{\"nodes\": {\"ST1\": {\"users\": [{\"type\": \"user\", \"id\": \"4\"}],"
				+ " \"buttons\": [{\"name\": \"同意\", \"alias\": \"agree\"}, {\"name\": \"终止\", \"alias\": \"endProcess\"}]}}}");
		// The SUBKEY text in callmain.bpmn is replaced by the sub definition's key before saving.
		defId = deploy(key(), read("src/test/resources/bpmn/callmain.bpmn").replace("SUBKEY", sub), "{}");
		instId = (String) start("{}").get("proInstId");
		// Exactly one running sub-instance of subId must exist under the main instance.
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE PARENT_INST_ID_=? AND PROC_DEF_ID_=? AND STATUS_='running'", instId, subId));
		Map<String, Object> page = (Map<String, Object>) ok(call("wangwu", "/bpm/task/query", req("PROC_DEF_KEY_", sub)));
		List<Map<String, Object>> tasks = (List<Map<String, Object>>) page.get("dataResult");
		assertEquals(List.of("ST1"), tasks.stream().map(t -> t.get("nodeId")).toList());
		return (String) tasks.get(0).get("id");
	}

	@Test
	void callActivitySubInstanceIsHandledAndTheMainGoesOn() throws Exception {
		// Agreeing ST1 ends the sub-instance, the main instance moves on to its end, and both rows
		// reach history with status end.
		ok(act("wangwu", "agree", "taskId", startCallMain(), "opinion", "好"));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_inst_his WHERE ID_=? AND STATUS_='end'", instId));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_inst_his WHERE PARENT_INST_ID_=? AND STATUS_='end'", instId));
		assertEquals(List.of("ST1:agree:王五"), callSub(instId, "Call1"));
	}

	@Test
	void flowHistoryCallSubGivesTheStatusTheTaskEndedWith() throws Exception {
		// Ending through doEndProcess records ST1 as manualend and marks the main instance
		// manualend as well.
		ok(call("wangwu", "/bpm/task/doEndProcess", null, "taskId", startCallMain(), "endReason", "不办了"));
		assertEquals(List.of("ST1:manualend:王五"), callSub(instId, "Call1"));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_inst_his WHERE ID_=? AND STATUS_='manualend'", instId));
		// Counts the main and sub rows in history that have no engine execution left; 2 means both
		// are gone from the engine.
		assertEquals(2, count("SELECT COUNT(*) FROM ibps_bpm_inst_his i WHERE (ID_=? OR PARENT_INST_ID_=?) AND NOT EXISTS (SELECT 1 FROM act_ru_execution e"
				+ " WHERE e.PROC_INST_ID_=i.BPMN_INST_ID_)", instId, instId));
	}

	@Test
	void clearingTheMainInstanceClearsItsSubInstance() throws Exception {
		startCallMain();
		// Clearing the main instance also removes the sub-instance rows and ST1's task.
		ok(call("admin", "/bpm/data/clearDataByInstId", null, "instId", instId));
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE PARENT_INST_ID_=?", instId));
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_tasks WHERE NODE_ID_='ST1'"));
	}

	@Test
	void flowHistoryAndOpinion() throws Exception {
		Map<String, Object> data = (Map<String, Object>) ok(call("zhangsan", "/bpm/instance/flowHistoryAndOpinion", "{\"taskId\":\"" + task() + "\"}"));
		// Four history entries, and three opinions from the three decisions made in run.
		assertEquals(4, ((List<?>) data.get("flowHistory")).size());
		assertEquals(3, ((List<?>) data.get("opinionList")).size());
	}

	@Test
	void instFormInfoGivesFormDataAndOpinions() throws Exception {
		Map<String, Object> data = (Map<String, Object>) ok(call("zhangsan", "/bpm/instance/instFormInfo", null, "instId", instId));
		assertEquals("leaveForm", ((Map<String, Object>) data.get("formModel")).get("key"));
		Map<String, Object> attributes = (Map<String, Object>) data.get("attributes");
		// The business data text contains 年假, and the opinions are the three from run.
		assertTrue(((String) attributes.get("boData")).contains("年假"));
		assertEquals(3, ((List<?>) attributes.get("opinionList")).size());
	}

	@Test
	void nodeApprovalByTaskInstOrBizKey() throws Exception {
		// SignTask1 approvals are listed in decision order, admin before zhaoliu.
		Map<String, Object> data = (Map<String, Object>) ok(call("zhangsan", "/bpm/task/nodeApproval", null, "instId", instId, "nodeId", "SignTask1"));
		assertEquals(List.of("系统管理员", "赵六"), ((List<Map<String, Object>>) data.get("data")).stream().map(a -> a.get("auditorName")).toList());
		// A taskId or a bizKey can stand in for instId; the bizKey lookup returns the instId it
		// resolved.
		data = (Map<String, Object>) ok(call("zhangsan", "/bpm/task/nodeApproval", null, "taskId", task(), "nodeId", "UserTask1"));
		assertEquals("李四", ((List<Map<String, Object>>) data.get("data")).get(0).get("auditorName"));
		data = (Map<String, Object>) ok(call("zhangsan", "/bpm/task/nodeApproval", null, "bizKey", bizKey, "nodeId", "UserTask1"));
		assertEquals(instId, data.get("instId"));
	}

	@Test
	void nodeExecutorWithAndWithoutApproval() throws Exception {
		Map<String, Object> data = (Map<String, Object>) ok(call("zhangsan", "/bpm/task/nodeExecutor", null, "instId", instId, "nodeId", "UserTask1"));
		// Without approvalId, hasApproval is false; the first entry's id is then passed as
		// approvalId to get the executor, "3".
		assertEquals(false, data.get("hasApproval"));
		String approvalId = (String) ((List<Map<String, Object>>) data.get("data")).get(0).get("id");
		data = (Map<String, Object>) ok(call("zhangsan", "/bpm/task/nodeExecutor", null, "instId", instId, "nodeId", "UserTask1", "approvalId", approvalId));
		assertEquals("3", ((List<Map<String, Object>>) data.get("data")).get(0).get("executor"));
	}

	@Test
	void flowImageOfInstanceAndTask() throws Exception {
		// The three routes (instance id, defKey plus bizKey, task id) must each give the same
		// instance with 6 layout nodes and 9 status colours.
		for (Map<String, Object> result : List.of(call("zhangsan", "/bpm/instance/flowImage", null, "id", instId),
				call("zhangsan", "/bpm/instance/flowImage", null, "defKey", key, "bizKey", bizKey), call("zhangsan", "/bpm/task/flowImage", null, "taskId", task()))) {
			Map<String, Object> data = (Map<String, Object>) ok(result);
			assertEquals(instId, data.get("instId"));
			assertEquals(6, ((List<?>) ((Map<String, Object>) data.get("bpmDefLayout")).get("listLayout")).size());
			assertEquals(9, ((List<?>) data.get("statusColorList")).size());
		}
	}

	@Test
	void flowImageXmlStylesNodesByStatusAndLogs() throws Exception {
		Map<String, Object> data = (Map<String, Object>) ok(call("zhangsan", "/bpm/instance/flowImageXml", null, "instId", instId));
		Map<String, Map<String, Object>> styles = (Map<String, Map<String, Object>>) data.get("styleMap");
		// Each node's border colour follows its status; the three colours are compared as one
		// joined string.
		assertEquals("#008000 #FF0000 #FF8C00", String.join(" ", List.of("StartEvent1", "UserTask1", "SignTask1").stream()
				.map(n -> (String) styles.get(n).get("borderColor")).toList()));
		assertTrue(((String) data.get("xml")).contains("<bpmndi:BPMNShape id=\"SignTask1_di\""));
		// zhangsan's call is logged once as a flowImage operation with creator '2'.
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_oper_log WHERE PROC_INST_ID_=? AND OPER_TYPE_='flowImage' AND CREATE_BY_='2'", instId));
		assertEquals(styles, ((Map<String, Object>) ok(call("zhangsan", "/bpm/instance/flowImageXml", null, "taskId", task()))).get("styleMap"));
		// With only defId there is no instance, so the saved XML comes back unchanged with an
		// empty style map.
		data = (Map<String, Object>) ok(call("zhangsan", "/bpm/instance/flowImageXml", null, "defId", defId));
		assertEquals(XML, data.get("xml"));
		assertEquals(Map.of(), data.get("styleMap"));
	}
}
