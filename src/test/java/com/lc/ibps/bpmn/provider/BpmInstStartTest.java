/*
 * Checks starting instances: the start form, then the stored instance, business data, task,
 * assignees, approval and exec rows, then progress driven directly through the Activiti
 * TaskService and RuntimeService until the instance leaves the running table. Other tests cover
 * sign tasks, a skipped first node, defaults for a definition created without settings, start by
 * key with chosen users, async start and the state codes for refused starts.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("unchecked")
class BpmInstStartTest extends BpmInstTestBase {
	@Autowired
	private TaskService taskService;
	@Autowired
	private RuntimeService runtimeService;

	@Test
	void startFormGivesStartNodeButtonsFormDataAndPermissions() throws Exception {
		// The argument pair switches firstNodeUserAssign on, which toStart reports back.
		deploy("\"firstNodeUserAssign\": false", "\"firstNodeUserAssign\": true");
		Map<String, Object> toStart = (Map<String, Object>) ok(call("zhangsan", "/bpm/instance/toStart", null, "defKey", key));
		assertEquals(defId, toStart.get("defId"));
		assertEquals("UserTask1", toStart.get("nodeId"));
		assertEquals(true, toStart.get("firstNodeUserAssign"));
		Map<String, Object> form = (Map<String, Object>) ok(call("zhangsan", "/bpm/instance/getFormData", null, "defId", defId));
		assertEquals(true, form.get("isStart"));
		assertFalse(((List<?>) form.get("buttons")).isEmpty());
		assertEquals("leaveForm", ((Map<String, Object>) form.get("formModel")).get("key"));
		// Nothing is saved yet, so boData is an empty JSON object.
		assertEquals("{}", form.get("boData"));
		// permissions is a JSON string; title is marked required.
		assertTrue(((String) form.get("permissions")).contains("\"title\":\"required\""));
		assertEquals("UserTask1", ((Map<String, Object>) form.get("attributes")).get("nodeId"));
	}

	@Test
	void startRunsTheInstanceWithDataTasksAndHistory() throws Exception {
		deploy();
		Map<String, Object> v = start("{\"title\":\"年假\",\"days\":2}");
		String instId = (String) v.get("proInstId"), bizKey = (String) v.get("bizKey");
		Map<String, Object> inst = jdbc.queryForMap("SELECT * FROM ibps_bpm_inst WHERE ID_=?", instId);
		assertEquals("running", inst.get("STATUS_"));
		assertEquals("张三的请假", inst.get("SUBJECT_"));
		assertEquals(v.get("bpmInstId"), inst.get("BPMN_INST_ID_"));
		assertTrue(jdbc.queryForObject("SELECT DATA_ FROM stub_bo_data WHERE ID_=?", String.class, bizKey).contains("年假"));
		Map<String, Object> task = jdbc.queryForMap("SELECT * FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", instId);
		assertEquals("UserTask1", task.get("NODE_ID_"));
		// The first task goes to user 3 alone.
		assertEquals(List.of("3"), jdbc.queryForList("SELECT EXECUTOR_ FROM ibps_bpm_task_assign WHERE TASK_ID_=?", String.class, task.get("ID_")));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_approval WHERE TASK_ID_=? AND STATUS_='pending'", task.get("ID_")));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_exec WHERE TASK_ID_=?", task.get("ID_")));
		// Before any task is done the action status is empty; after the first completion it reads
		// agree.
		assertEquals("", call("admin", "/bpm/instance/getActionStatus", null, "bizKey", bizKey).get("data"));

		// the engine completes the tasks: the next one (role finance) follows, then the instance moves to history
		taskService.complete((String) task.get("ID_"));
		Map<String, Object> next = jdbc.queryForMap("SELECT * FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", instId);
		assertEquals("UserTask2", next.get("NODE_ID_"));
		assertEquals("role:role-finance", jdbc.queryForObject("SELECT TYPE_||':'||EXECUTOR_ FROM ibps_bpm_task_assign WHERE TASK_ID_=?", String.class, next.get("ID_")));
		assertEquals("agree", call("admin", "/bpm/instance/getActionStatus", null, "bizKey", bizKey).get("data"));
		taskService.complete((String) next.get("ID_"));
		// The ended instance leaves ibps_bpm_inst, yet get still finds it with status end, and
		// both approvals are in history.
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE ID_=?", instId));
		assertEquals("end", ((Map<String, Object>) ok(call("admin", "/bpm/instance/get", null, "id", instId))).get("status"));
		assertEquals(2, count("SELECT COUNT(*) FROM ibps_bpm_approval_his WHERE PROC_INST_ID_=?", instId));
	}

	@Test
	void eachSignTaskGoesToItsUser() throws Exception {
		deploy();
		Map<String, Object> v = start("{\"days\":5}");
		// signUsers is set on the engine instance before the first task completes, and the
		// resulting SignTask1 tasks go to users 1 and 5.
		runtimeService.setVariable((String) v.get("bpmInstId"), "signUsers", List.of("1", "5"));
		taskService.complete(jdbc.queryForObject("SELECT ID_ FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", String.class, v.get("proInstId")));
		assertEquals(List.of("1", "5"), signers(v));
	}

	private List<String> signers(Map<String, Object> v) {
		// Ordered by executor so the list compares stably with the expected ids.
		return jdbc.queryForList("SELECT a.EXECUTOR_ FROM ibps_bpm_task_assign a JOIN ibps_bpm_tasks t ON t.ID_=a.TASK_ID_"
				+ " WHERE t.PROC_INST_ID_=? AND t.NODE_ID_='SignTask1' ORDER BY a.EXECUTOR_", String.class, v.get("proInstId"));
	}

	@Test
	void skippedFirstNodeGivesTheSignUsersOrGoesToTheChosenNode() throws Exception {
		deploy("\"skipFirstNode\": false", "\"skipFirstNode\": true");
		// With the first node skipped, days 5 alone reaches SignTask1, while with days 2 the
		// select jump to SignTask1 gets there.
		assertEquals(List.of("1", "5"), signers(start("{\"days\":5}")));
		assertEquals(List.of("1", "5"), signers(start("{\"days\":2}", "jumpType", "select", "destination", "SignTask1")));
	}

	@Test
	void definitionWithoutSettingsGivesTheDefaults() throws Exception {
		key = key();
		// Settings of null leave the definition on defaults.
		defId = create("admin", key, null);
		ok(call("admin", "/bpm/definition/deploy", null, "defId", defId));
		assertEquals(true, ((Map<String, Object>) ok(call("zhangsan", "/bpm/instance/toStart", null, "defKey", key))).get("firstNodeUserAssign"));
		Map<String, Object> result = call("zhangsan", "/bpm/instance/startOutgoing", "{\"defId\":\"" + defId + "\",\"data\":\"{}\"}");
		ok(result);
		assertEquals(Map.of("SignTask1", "true", "UserTask2", "true"), ((Map<String, Object>) result.get("variables")).get("nodeSupportSelectPath"));
		// An approval on the default definition must also succeed.
		String taskId = jdbc.queryForObject("SELECT ID_ FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", String.class, start("{}").get("proInstId"));
		ok(call("admin", "/bpm/task/agreeData", "{\"taskId\":\"" + taskId + "\",\"actionName\":\"agree\",\"busData\":\"{}\"}"));
	}

	@Test
	void startByKeyWithChosenUsersAndAsync() throws Exception {
		deploy();
		// One user entry with id "4,6" yields two assignees, 4 and 6.
		Map<String, Object> result = call("zhangsan", "/bpm/instance/start",
				req("defKey", key, "data", "{\"title\":\"t\"}", "nodeUsers", "{\"UserTask1\":[{\"type\":\"user\",\"id\":\"4,6\"}]}"));
		String instId = (String) ((Map<String, Object>) result.get("variables")).get("proInstId");
		assertEquals(List.of("4", "6"), jdbc.queryForList("SELECT a.EXECUTOR_ FROM ibps_bpm_task_assign a JOIN ibps_bpm_tasks t ON t.ID_=a.TASK_ID_"
				+ " WHERE t.PROC_INST_ID_=? ORDER BY a.EXECUTOR_", String.class, instId));

		ok(call("zhangsan", "/bpm/instance/startAsync", req("defId", defId, "data", "{\"title\":\"async\"}")));
		// Two tasks for this key mean the async instance has reached its first task as well.
		waitUntil(() -> count("SELECT COUNT(*) FROM ibps_bpm_tasks t JOIN ibps_bpm_inst i ON i.ID_=t.PROC_INST_ID_ WHERE i.PROC_DEF_KEY_=?", key) == 2);
		assertEquals("2", jdbc.queryForObject("SELECT CREATE_BY_ FROM ibps_bpm_inst WHERE PROC_DEF_KEY_=? AND ID_<>?", String.class, key, instId));
	}

	@Test
	void startRefusesUnknownSuspendedStartedOrUsedData() throws Exception {
		deploy();
		// dataId binds this start to a record so a later start on the same record is refused.
		String instId = (String) start("{}", "dataId", "d-" + key).get("proInstId");
		// Each bad start answers with its own state: unknown defId, unknown defKey with a message
		// naming the key, an already used proInstId, an already used dataId, and a suspended
		// definition.
		assertEquals(60323, call("zhangsan", "/bpm/instance/start", req("defId", "nothing")).get("state"));
		Map<String, Object> unknown = call("zhangsan", "/bpm/instance/start", req("defKey", "nothing"));
		assertEquals(60326, unknown.get("state"));
		assertEquals("流程定义key【nothing】不存在", unknown.get("message"));
		assertEquals(60334, call("zhangsan", "/bpm/instance/start", req("defId", defId, "proInstId", instId)).get("state"));
		assertEquals(60321, call("zhangsan", "/bpm/instance/start", req("defId", defId, "dataId", "d-" + key)).get("state"));
		// cascade false suspends only the definition; starting it by key is refused afterwards.
		ok(call("admin", "/bpm/definition/suspend", null, "defId", defId, "cascade", "false"));
		assertEquals(60330, call("zhangsan", "/bpm/instance/start", req("defKey", key)).get("state"));
	}
}
