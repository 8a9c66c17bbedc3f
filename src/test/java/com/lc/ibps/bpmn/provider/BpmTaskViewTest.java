/*
 * Tests the read and dialog endpoints of tasks, and their refusal states: querying,
 * get/save/remove, doNext, toStart, the form data, the agree dialogs, locking and reassigning.
 * Each test deploys and starts a fresh instance through begin, and list and data unwrap the
 * payload of a successful call.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

@SuppressWarnings("unchecked")
class BpmTaskViewTest extends BpmTaskTestBase {
	/**
	 * ok returns the response's data, whose dataResult holds the rows of a query.
	 */
	private List<Map<String, Object>> list(String account, String path, String json) throws Exception {
		return (List<Map<String, Object>>) ((Map<String, Object>) ok(call(account, path, json))).get("dataResult");
	}

	private Map<String, Object> data(String account, String path, String... params) throws Exception {
		return (Map<String, Object>) ok(call(account, path, null, params));
	}

	@Test
	void queryGetSaveAndRemoveTasks() throws Exception {
		String t1 = begin(2);
		// lisi's task shows under pending but not under done.
		assertEquals(t1, list("lisi", "/bpm/task/query", req("PROC_INST_ID_", instId, "status", "pending")).get(0).get("id"));
		assertEquals(List.of(), list("lisi", "/bpm/task/query", req("PROC_INST_ID_", instId, "status", "done")));
		// wangwu, not a candidate, sees no task; admin sees the one.
		assertEquals(List.of(), list("wangwu", "/bpm/task/query", req("PROC_INST_ID_", instId)));
		assertEquals(1, list("admin", "/bpm/task/query", req("PROC_INST_ID_", instId)).size());
		ok(act("lisi", "agree", "taskId", t1, "actionName", "agree"));
		String t2 = task("UserTask2");
		// sunqi through her role
		assertEquals(t2, list("admin", "/bpm/task/queryByUserId", req("userId", "6", "PROC_INST_ID_", instId)).get(0).get("id"));
		Map<String, Object> po = data("admin", "/bpm/task/get", "id", t2);
		// A get, change and save round-trip keeps the new priority.
		po.put("priority", 80);
		ok(call("admin", "/bpm/task/save", JacksonUtil.toJsonString(po)));
		assertEquals(80, data("admin", "/bpm/task/get", "id", t2).get("priority"));
		ok(call("admin", "/bpm/task/remove", null, "ids", t2));
		// After remove, get returns no data and the task's assignments are gone too.
		assertNull(call("admin", "/bpm/task/get", null, "id", t2).get("data"));
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_task_assign WHERE TASK_ID_=?", t2));
	}

	@Test
	void doNextToStartAndTheFormOfATask() throws Exception {
		String t1 = begin(2);
		// For admin, doNext gives the entry approval.
		assertEquals("approval", data("admin", "/bpm/task/doNext", "taskId", t1).get("actionEntry"));
		Map<String, Object> toStart = data("lisi", "/bpm/task/toStart", "taskId", t1);
		// A running unlocked task reports suspendState "1" and no lock user.
		assertEquals("1", toStart.get("suspendState"));
		assertNull(toStart.get("lockUser"));
		Map<String, Object> form = data("lisi", "/bpm/task/getFormData", "taskId", t1, "actionEntry", "dealt");
		// With actionEntry dealt, UserTask1 offers agree, reject and rejectToStart in that order.
		assertEquals(List.of("agree", "reject", "rejectToStart"), ((List<Map<String, Object>>) form.get("buttons")).stream().map(b -> b.get("alias")).toList());
		assertEquals("leaveForm", ((Map<String, Object>) form.get("formModel")).get("key"));
		assertTrue(((String) form.get("boData")).contains("年假"));
		assertTrue(((String) form.get("permissions")).contains("title"));
		Map<String, Object> attributes = (Map<String, Object>) form.get("attributes");
		// The flags read: path and opinion shown, common jump, not the end node, at UserTask1.
		assertEquals(List.of(false, false, true, false, "UserTask1"), List.of(attributes.get("isHidePath"), attributes.get("isHideOpinion"),
				attributes.get("isCommonJumpType"), attributes.get("isEnd"), attributes.get("nodeId")));
		assertEquals(List.of(), attributes.get("opinionList"));
		// who may not handle it sees the viewing buttons only
		assertEquals(List.of(), data("wangwu", "/bpm/task/getFormData", "taskId", t1).get("buttons"));
		// An unknown task id gives 60302.
		assertEquals(60302, call("lisi", "/bpm/task/getFormData", null, "taskId", "nope").get("state"));
	}

	@Test
	void agreeDialogsGiveJumpFlagsAndTheNextNodesWithTheirUsers() throws Exception {
		String t1 = begin(2);
		assertEquals("agree", data("lisi", "/bpm/task/toAgreeDialog", "taskIds", t1, "actionName", "agree").get("actionName"));
		assertEquals("common", data("lisi", "/bpm/task/toAgree", "taskIds", t1, "actionName", "agree").get("jumpType"));
		// toAgree with an oppose action name is refused with 60305.
		assertEquals(60305, call("lisi", "/bpm/task/toAgree", null, "taskIds", t1, "actionName", "oppose").get("state"));
		Map<String, Object> result = call("lisi", "/bpm/task/agreeData", "{\"taskId\":\"" + t1 + "\",\"actionName\":\"agree\",\"busData\":\"{}\"}");
		ok(result);
		// nothing of it stays on the request thread for the next request
		assertEquals("", call("admin", "/bpm/instance/getActionStatus", null, "bizKey", jdbc.queryForObject("SELECT BIZ_KEY_ FROM ibps_bpm_inst WHERE ID_=?", String.class, instId)).get("data"));
		Map<String, Object> v = (Map<String, Object>) result.get("variables");
		// Common jump is on ("Y"), select jump off ("N"), and success is 1.
		assertEquals(List.of("Y", "N", 1), List.of(v.get("jumpTypeCommon"), v.get("jumpTypeSelect"), v.get("success")));
		Map<String, List<Map<String, Object>>> users = (Map<String, List<Map<String, Object>>>) v.get("pathOutgoingNodesUsersMapObject");
		// Both outgoing nodes list their users: SignTask1 gets 1 and 5, UserTask2 gets 5 and 6.
		assertEquals(List.of("1", "5"), users.get("SignTask1").stream().map(u -> u.get("id")).toList());
		assertEquals(List.of("5", "6"), users.get("UserTask2").stream().map(u -> u.get("id")).toList());
	}

	@Test
	void lockUnlockAndAssignee() throws Exception {
		String t1 = begin(2);
		ok(call("lisi", "/bpm/task/lock", null, "taskId", t1));
		// lisi (3) now holds the lock.
		assertEquals("3", data("admin", "/bpm/task/doNext", "taskId", t1).get("lockUser"));
		// wangwu's lock attempt fails, and the cause names lisi.
		assertTrue(((String) call("wangwu", "/bpm/task/lock", null, "taskId", t1).get("cause")).contains("李四"));
		// wangwu cannot unlock lisi's lock (60301).
		assertEquals(60301, call("wangwu", "/bpm/task/unlock", null, "taskId", t1).get("state"));
		ok(call("lisi", "/bpm/task/unlock", null, "taskId", t1));
		assertNull(data("admin", "/bpm/task/doNext", "taskId", t1).get("lockUser"));
		// Reassigning to "4,6" replaces the executors, so wangwu (4) can then agree.
		ok(call("admin", "/bpm/task/assignee", null, "taskId", t1, "userId", "4,6"));
		assertEquals(List.of("4", "6"), jdbc.queryForList("SELECT EXECUTOR_ FROM ibps_bpm_task_assign WHERE TASK_ID_=? ORDER BY EXECUTOR_", String.class, t1));
		ok(act("wangwu", "agree", "taskId", t1, "actionName", "agree"));
	}

	@Test
	void theSameTaskHandledTwiceAtOnce() throws Exception {
		String t1 = begin(2);
		// A second unique-handler validator for bpm.task agree is taken on the same task id first,
		// so the request meets one already in progress.
		IHandlerValidator<UniqueHandlerValidation> other = HandlerValidationUtil.createUniqueHandlerValidator2("bpm.task", "agree", null, id -> id);
		assertFalse(other.validate(t1).hasError());
		try {
			assertEquals(60306, act("lisi", "agree", "taskId", t1, "actionName", "agree").get("state"));
		} finally {
			// Released in finally, whether or not the assertion holds.
			HandlerValidationUtil.processAfterInvoke(other);
		}
	}

	@Test
	void aTaskOfASuspendedInstance() throws Exception {
		String t1 = begin(2);
		ok(call("admin", "/bpm/task/suspendProcess", null, "taskId", t1));
		assertEquals(60304, act("lisi", "agree", "taskId", t1, "actionName", "agree").get("state"));
	}

	@Test
	void aTaskLockedByAnotherUser() throws Exception {
		String t1 = begin(2);
		ok(call("admin", "/bpm/task/lock", null, "taskId", t1));
		// admin's lock keeps lisi out with 60303.
		assertEquals(60303, act("lisi", "agree", "taskId", t1, "actionName", "agree").get("state"));
	}

	@Test
	void aUserWhoIsNotACandidate() throws Exception {
		assertEquals(60305, act("wangwu", "agree", "taskId", begin(2), "actionName", "agree").get("state"));
	}

	@Test
	void anUnknownTask() throws Exception {
		assertEquals(60302, act("lisi", "agree", "taskId", "nope", "actionName", "agree").get("state"));
	}

	@Test
	void nodeUsersWithoutExecutors() throws Exception {
		// A nodeUsers entry with an empty executors list is refused with 60307.
		assertEquals(60307, act("lisi", "agree", "taskId", begin(2), "actionName", "agree", "nodeUsers", "[{\"nodeId\":\"UserTask2\",\"executors\":[]}]").get("state"));
	}
}
