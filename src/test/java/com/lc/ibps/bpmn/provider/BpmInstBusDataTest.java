/*
 * Starts instances from stored form business data, from list pages by record ids or from edit
 * pages with posted data, through plain, request-wrapped and async endpoints, and checks the
 * preview of outgoing nodes and users. started counts running instances of the current definition
 * bound to one business key; every start, refusal and async completion is checked through it. List
 * starts need their records written straight into stub_bo_data first.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lc.ibps.base.core.util.JacksonUtil;

/** Starts from business data of a form (list pages and edit pages), and the preview of the nodes after the start */
@SuppressWarnings("unchecked")
class BpmInstBusDataTest extends BpmInstTestBase {
	/**
	 * Only running rows count, so drafts or ended instances on the same business key are left out.
	 */
	private int started(String bizKey) {
		return count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE PROC_DEF_KEY_=? AND BIZ_KEY_=? AND STATUS_='running'", key, bizKey);
	}

	@Test
	void startFromListStartsOneInstancePerRecord() throws Exception {
		deploy();
		// Ids are built from key so records of other deployments cannot clash.
		String[] ids = { key + "a", key + "b", key + "c", key + "d", key + "e" };
		for (String id : ids) {
			jdbc.update("INSERT INTO stub_bo_data (ID_, BO_CODE_, DATA_) VALUES (?,'leave',?)", id, "{\"id\":\"" + id + "\",\"title\":\"" + id + "\"}");
		}
		// A comma-joined ids value starts one instance per record.
		ok(call("zhangsan", "/bpm/instance/startFlowFromList", null, "ids", ids[0] + "," + ids[1], "formKey", "leaveForm", "defKey", key));
		assertEquals(2, started(ids[0]) + started(ids[1]));
		// A record that already has a running instance is refused with state 60332.
		assertEquals(60332, call("zhangsan", "/bpm/instance/startFlowFromList", null, "ids", ids[1], "formKey", "leaveForm", "defKey", key).get("state"));
		ok(call("zhangsan", "/bpm/instance/startFlowFromListByRequest", req("ids", ids[2], "formKey", "leaveForm", "defKey", key)));
		assertEquals(1, started(ids[2]));
		ok(call("zhangsan", "/bpm/instance/startFlowFromListAsync", null, "ids", ids[3], "formKey", "leaveForm", "defKey", key));
		ok(call("zhangsan", "/bpm/instance/startFlowFromListByRequestAsync", req("ids", ids[4], "formKey", "leaveForm", "defKey", key)));
		// Async starts return before the instances exist, so the test polls until both records
		// show a running instance.
		waitUntil(() -> started(ids[3]) + started(ids[4]) == 2);
		// The refusal of a repeated start also holds on the async request path.
		assertEquals(60332, call("zhangsan", "/bpm/instance/startFlowFromListByRequestAsync", req("ids", ids[4], "formKey", "leaveForm", "defKey", key)).get("state"));
		// A record id never inserted fails and starts nothing.
		assertNotEquals(200, call("zhangsan", "/bpm/instance/startFlowFromList", null, "ids", key + "x", "formKey", "leaveForm", "defKey", key).get("state"));
		assertEquals(0, started(key + "x"));
	}

	@Test
	void startWithoutDataStoresAnEmptyRecord() throws Exception {
		deploy();
		// bizKey names the stored record, which exists even though no data was posted.
		assertEquals(1, count("SELECT COUNT(*) FROM stub_bo_data WHERE ID_=?", start(null).get("bizKey")));
	}

	@Test
	void startFromEditSavesThePostedData() throws Exception {
		deploy();
		// data is itself a JSON string nested inside the posted object.
		String vo = JacksonUtil.toJsonString(Map.of("data", "{\"title\":\"编辑页\"}", "flowKey", key));
		String dataId = (String) ((Map<String, Object>) ok2(call("zhangsan", "/bpm/instance/startFlowFromEdit", vo))).get("dataId");
		assertEquals(1, started(dataId));
		assertTrue(jdbc.queryForObject("SELECT DATA_ FROM stub_bo_data WHERE ID_=?", String.class, dataId).contains("编辑页"));
		// Posting the started record's pk again is refused with state 60335.
		String again = JacksonUtil.toJsonString(Map.of("pk", dataId, "data", "{}", "flowKey", key));
		assertEquals(60335, call("zhangsan", "/bpm/instance/startFlowFromEdit", again).get("state"));
		// The request-wrapped endpoint takes the same JSON under busDataStartVo.
		dataId = (String) ((Map<String, Object>) ok2(call("zhangsan", "/bpm/instance/startFlowFromEditByRequest", req("busDataStartVo", vo)))).get("dataId");
		assertEquals(1, started(dataId));

		// The async edit starts use fresh pks, key plus x and key plus y, and are awaited
		// together.
		ok(call("zhangsan", "/bpm/instance/startFlowFromEditAsync", JacksonUtil.toJsonString(Map.of("pk", key + "x", "data", "{}", "flowKey", key))));
		String byRequest = JacksonUtil.toJsonString(Map.of("pk", key + "y", "data", "{}", "flowKey", key));
		ok(call("zhangsan", "/bpm/instance/startFlowFromEditByRequestAsync", req("busDataStartVo", byRequest)));
		waitUntil(() -> started(key + "x") + started(key + "y") == 2);
	}

	/**
	 * These endpoints put their payload in the variables entry, so this checks the result with ok
	 * and then returns that entry.
	 */
	private static Object ok2(Map<String, Object> result) {
		ok(result);
		return result.get("variables");
	}

	@Test
	void startOutgoingPreviewsNextNodesAndUsers() throws Exception {
		// The argument pair switches skipFirstNode on in the deployed settings.
		deploy("\"skipFirstNode\": false", "\"skipFirstNode\": true");
		Map<String, Object> v = (Map<String, Object>) ok2(call("zhangsan", "/bpm/instance/startOutgoing", JacksonUtil.toJsonString(Map.of("defId", defId, "data", "{}"))));
		assertEquals(Map.of("SignTask1", "true", "UserTask2", "true"), v.get("nodeSupportSelectPath"));
		Map<String, List<Map<String, Object>>> users = (Map<String, List<Map<String, Object>>>) v.get("outgoingNodesUsersMapObject");
		// Ids are sorted so the order in which users are proposed does not matter.
		assertEquals(List.of("5", "6"), users.get("UserTask2").stream().map(u -> u.get("id")).sorted().toList());
		// the first node is skipped at the start
		String instId = (String) start("{}").get("proInstId");
		// With the first node skipped the instance's only task sits on UserTask2.
		assertEquals("UserTask2", jdbc.queryForObject("SELECT NODE_ID_ FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", String.class, instId));

		// The second deployment changes the node users and adds an agree trigger naming $KEY.
		deploy("\"users\": [{ \"type\": \"user\", \"id\": \"3\" }]", "\"users\": [{ \"type\": \"starter\" }], \"triggers\": [{ \"action\": \"agree\", \"flowKey\": \"$KEY\" }]");
		instId = (String) start("{}").get("proInstId");
		String taskId = jdbc.queryForObject("SELECT ID_ FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", String.class, instId);
		// Previewing by taskId and actionName resolves the definition from the task, so defId is
		// not posted.
		v = (Map<String, Object>) ok2(call("zhangsan", "/bpm/instance/startOutgoing", JacksonUtil.toJsonString(Map.of("taskId", taskId, "actionName", "agree", "data", "{}"))));
		assertEquals(defId, v.get("defId"));
		users = (Map<String, List<Map<String, Object>>>) v.get("outgoingNodesUsersMapObject");
		assertEquals("2", users.get("UserTask1").get(0).get("id"));
	}
}
