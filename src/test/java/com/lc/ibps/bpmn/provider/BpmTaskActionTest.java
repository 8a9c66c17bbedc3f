/*
 * Drives task actions on the example leave process through the HTTP endpoints, then checks their
 * effects in the database tables and in the Activiti runtime. Each test deploys a fresh definition
 * through begin, and the day count it passes picks the route after UserTask1: 2 days lead to
 * UserTask2, and 5 days lead to SignTask1 with tasks for users 1 and 5. Tests that start a second
 * instance reassign instId, which task and tasks read, so the order of those assignments decides
 * which instance is looked at.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class BpmTaskActionTest extends BpmTaskTestBase {
	@Autowired
	private RuntimeService runtimeService;

	/**
	 * Reads the live and the history approval tables together, so the record is found wherever it
	 * sits; the result reads as status then auditor id, e.g. "agree:3".
	 */
	private String status(String taskId) {
		return jdbc.queryForObject("SELECT STATUS_||':'||AUDITOR_ FROM ibps_bpm_approval WHERE TASK_ID_=? UNION SELECT STATUS_||':'||AUDITOR_ FROM ibps_bpm_approval_his WHERE TASK_ID_=?",
				String.class, taskId, taskId);
	}

	/**
	 * Maps instId to the engine's own instance id through BPMN_INST_ID_, then reads the sign
	 * node's result variable from Activiti.
	 */
	private Object signResult() {
		return runtimeService.getVariable(jdbc.queryForObject("SELECT BPMN_INST_ID_ FROM ibps_bpm_inst WHERE ID_=?", String.class, instId), "signResult_SignTask1");
	}

	@Test
	void agreeRecordsOpinionMergesDataAndEndsTheInstanceAtTheLastTask() throws Exception {
		String t1 = begin(2);
		ok(act("lisi", "agree", "taskId", t1, "actionName", "agree", "opinion", "同意休假", "data", "{\"title\":\"事假\"}",
				"nodeUsers", "[{\"nodeId\":\"UserTask2\",\"executors\":[{\"type\":\"user\",\"id\":\"4\"}]}]"));
		assertEquals("同意休假", jdbc.queryForObject("SELECT OPINION_ FROM ibps_bpm_approval WHERE TASK_ID_=?", String.class, t1));
		// lisi is auditor 3.
		assertEquals("agree:3", status(t1));
		String bizKey = jdbc.queryForObject("SELECT BIZ_KEY_ FROM ibps_bpm_inst WHERE ID_=?", String.class, instId);
		// The submitted data is merged into the business record whose id is the instance's
		// BIZ_KEY_.
		assertTrue(jdbc.queryForObject("SELECT DATA_ FROM stub_bo_data WHERE ID_=?", String.class, bizKey).contains("事假"));
		String t2 = task("UserTask2");
		assertEquals(List.of("4"), jdbc.queryForList("SELECT EXECUTOR_ FROM ibps_bpm_task_assign WHERE TASK_ID_=?", String.class, t2));
		ok(act("wangwu", "agree", "taskId", t2, "actionName", "agree"));
		// Completing the last task moves the instance to history with status end and leaves no
		// open tasks.
		assertEquals("end", jdbc.queryForObject("SELECT STATUS_ FROM ibps_bpm_inst_his WHERE ID_=?", String.class, instId));
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", instId));
	}

	@Test
	void batchesAndAsyncFormsFinishTheirTasks() throws Exception {
		// first keeps the first instance's id because instId is switched to a second instance,
		// started with 1 day.
		String a1 = begin(2), first = instId;
		instId = (String) start("{\"days\":1}").get("proInstId");
		String b1 = task("UserTask1");
		// One agreeBatch call completes UserTask1 in both instances, passed as a comma-separated
		// list.
		ok(act("lisi", "agreeBatch", "taskIds", a1 + "," + b1, "actionName", "agree"));
		String b2 = task("UserTask2");
		ok(act("sunqi", "agreeAsync", "taskId", b2, "actionName", "agree"));
		// agreeAsync answers before the work is done, so this polls for up to about 10 s (100
		// tries of 100 ms in waitUntil) until the instance reaches history.
		waitUntil(() -> count("SELECT COUNT(*) FROM ibps_bpm_inst_his WHERE ID_=?", instId) == 1);
		// Pointing instId back at the first instance makes task() find its UserTask2 for the batch
		// complete.
		instId = first;
		ok(call("zhaoliu", "/bpm/task/completeBatch", req("taskIds", task("UserTask2"), "actionName", "agree")));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_inst_his WHERE ID_=?", first));
	}

	@Test
	void selectAndFreeJumpsGoToTheChosenNodeAndLeaveTheModelIntact() throws Exception {
		// 5 days would route to SignTask1; the replacement turns the node's jumpType setting from
		// common to select.
		String t1 = begin(5, "\"jumpType\": \"common\"", "\"jumpType\": \"select\"");
		// The select jump names UserTask2 with user 6 (sunqi) as executor, so SignTask1 is
		// skipped.
		ok(act("lisi", "agree", "taskId", t1, "actionName", "agree", "nodeUsers", "[{\"nodeId\":\"UserTask2\",\"jumpType\":\"select\",\"executors\":[{\"type\":\"user\",\"id\":\"6\"}]}]"));
		assertEquals(List.of(), tasks("SignTask1"));
		String t2 = task("UserTask2");
		assertEquals("6", jdbc.queryForObject("SELECT ASSIGNEE_ID_ FROM ibps_bpm_tasks WHERE ID_=?", String.class, t2));
		// A free jump straight to EndEvent1 with no executors ends the instance.
		ok(act("sunqi", "agree", "taskId", t2, "actionName", "agree", "nodeUsers", "[{\"nodeId\":\"EndEvent1\",\"jumpType\":\"free\",\"executors\":[]}]"));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_inst_his WHERE ID_=?", instId));
		// a common agree afterwards follows the drawn flows to the sign node (users 1, 5 from its rules)
		instId = (String) start("{\"days\":5}").get("proInstId");
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree"));
		assertEquals(2, tasks("SignTask1").size());
	}

	@Test
	void opposeAndAbandonAreRecordedAndTheVotesDecideTheSignNode() throws Exception {
		// An oppose at UserTask1 still follows the 5-day route on to SignTask1.
		ok(act("lisi", "oppose", "taskId", begin(5), "actionName", "oppose"));
		List<String> sign = tasks("SignTask1");
		// tasks() sorts by assignee, so sign.get(0) is admin's (user 1) and sign.get(1) is
		// zhaoliu's (user 5).
		assertEquals(List.of("1", "5"), jdbc.queryForList("SELECT ASSIGNEE_ID_ FROM ibps_bpm_tasks WHERE PROC_INST_ID_=? ORDER BY ASSIGNEE_ID_", String.class, instId));
		ok(act("admin", "opposeBatch", "taskIds", sign.get(0), "actionName", "oppose"));
		// One vote out of two leaves the sign node open.
		assertNull(task("UserTask2"));
		ok(act("zhaoliu", "abandon", "taskId", sign.get(1), "actionName", "abandon"));
		assertEquals("oppose:1", status(sign.get(0)));
		assertEquals("abandon:5", status(sign.get(1)));
		// One oppose and one abandon give the node the result oppose, yet the flow still goes on
		// to UserTask2.
		assertEquals("oppose", signResult());
		assertNotNull(task("UserTask2"));
		// Both sign records are made inactive once the node completes.
		assertEquals(2, count("SELECT COUNT(*) FROM ibps_bpm_task_sign WHERE INST_ID_=? AND IS_ACTIVE_='N'", instId));
	}

	@Test
	void aDirectSignNodeEndsOnceDecided() throws Exception {
		// The setting switches the sign node's followMode from complete to direct.
		ok(act("lisi", "agree", "taskId", begin(5, "\"followMode\": \"complete\"", "\"followMode\": \"direct\""), "actionName", "agree"));
		List<String> sign = tasks("SignTask1");
		ok(call("zhaoliu", "/bpm/task/getFormData", null, "taskId", sign.get(1)));
		// With direct follow mode, admin's single agree decides the node and closes zhaoliu's open
		// task.
		ok(act("admin", "agree", "taskId", sign.get(0), "actionName", "agree"));
		assertEquals(List.of(), tasks("SignTask1"));
		assertEquals("agree", signResult());
		assertNotNull(task("UserTask2"));
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_approval WHERE TASK_ID_=?", sign.get(1)));
	}

	@Test
	void toAddSignTaskLetsInOnlyWhomDoAddSignTaskLetsIn() throws Exception {
		// The signers become users 1, 5 and 6, giving three tasks, and the node gains an addSign
		// button whose privilege lists user 5 alone.
		ok(act("lisi", "agree", "taskId", begin(5, "\"1,5\"", "\"1,5,6\"", "\"sign\": {", "\"buttons\": [{\"alias\": \"agree\"}, {\"alias\": \"addSign\"}],"
				+ " \"sign\": {\"privileges\": {\"allowAddSign\": [{\"type\": \"user\", \"id\": \"5\"}]}, "), "actionName", "agree"));
		List<String> sign = tasks("SignTask1");
		// sign.get(2) is the task of user 6 (sunqi), who is not on the allowAddSign list.
		String body = "{\"taskId\": \"" + sign.get(2) + "\", \"addSignTaskUserId\": \"4\", \"messageType\": \"inner\"}";
		// sunqi is refused both on her own doAddSignTask (60301) and on toAddSignTask (60305).
		assertEquals(60301, call("sunqi", "/bpm/task/doAddSignTask", body).get("state"));
		assertEquals(60305, call("sunqi", "/bpm/task/toAddSignTask", null, "taskId", sign.get(2)).get("state"));
		// zhaoliu, user 5, is let in; admin is let in as well, even on sunqi's task.
		ok(call("zhaoliu", "/bpm/task/toAddSignTask", null, "taskId", sign.get(1)));
		ok(call("admin", "/bpm/task/toAddSignTask", null, "taskId", sign.get(2)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void saveKeepsDataAndOpinionWithTheTaskOpen() throws Exception {
		String t1 = begin(2);
		// saveAction keeps the task open; the opinion travels inside data under __form_opinion.o.
		ok(act("lisi", "saveAction", "taskId", t1, "data", "{\"title\":\"婚假\",\"__form_opinion\":{\"o\":\"再看看\"}}"));
		assertEquals(t1, task("UserTask1"));
		Map<String, Object> form = (Map<String, Object>) ok(call("lisi", "/bpm/task/getFormData", null, "taskId", t1));
		assertTrue(((String) form.get("boData")).contains("婚假"));
		// The opinion is split off the stored business data and comes back as attributes.opinion.
		assertFalse(((String) form.get("boData")).contains("__form_opinion"));
		assertEquals("再看看", ((Map<String, Object>) form.get("attributes")).get("opinion"));
	}

	@Test
	void completeTakesTypedVariablesAndStoresTheDataWithoutTheFormOpinion() throws Exception {
		String t1 = begin(2);
		// The typed vars set days to 5, overriding the 2 the instance started with, so the route
		// goes to SignTask1.
		ok(call("lisi", "/bpm/task/complete", req("taskId", t1, "actionName", "agree", "vars", "{\"days\":5}", "data", "{\"title\":\"病假\",\"__form_opinion\":{\"o\":\"可以\"}}")));
		assertEquals(2, tasks("SignTask1").size());
		assertEquals("可以", jdbc.queryForObject("SELECT OPINION_ FROM ibps_bpm_approval WHERE TASK_ID_=?", String.class, t1));
		String bizKey = jdbc.queryForObject("SELECT BIZ_KEY_ FROM ibps_bpm_inst WHERE ID_=?", String.class, instId);
		String data = jdbc.queryForObject("SELECT DATA_ FROM stub_bo_data WHERE ID_=?", String.class, bizKey);
		assertTrue(data.contains("病假") && !data.contains("__form_opinion"), data);
	}

	@Test
	void anAsyncRevokeWithDirectBackHandModeComesBackToTheRevokedNode() throws Exception {
		ok(act("lisi", "agree", "taskId", begin(2), "actionName", "agree"));
		// lisi, who completed UserTask1, revokes asynchronously with backHandMode direct, so the
		// wait below polls until UserTask1 reopens.
		ok(act("lisi", "revokeAsync", "taskId", task("UserTask2"), "actionName", "revoke", "backHandMode", "direct"));
		waitUntil(() -> task("UserTask1") != null);
		// Although days is now 5, which would lead to SignTask1, the direct revoke sends the flow
		// straight back to UserTask2.
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree", "variableMap", Map.of("days", "5")));
		assertEquals(List.of(), tasks("SignTask1"));
		assertNotNull(task("UserTask2"));
	}

	@Test
	void revokeGivesTheWorkBackWhileTheNextTaskIsUntouched() throws Exception {
		ok(act("lisi", "agree", "taskId", begin(2), "actionName", "agree"));
		String t2 = task("UserTask2");
		// wangwu did not complete UserTask1 and gets 60305; lisi can revoke.
		assertEquals(60305, act("wangwu", "revoke", "taskId", t2, "actionName", "revoke").get("state"));
		ok(act("lisi", "revoke", "taskId", t2, "actionName", "revoke"));
		assertNull(task("UserTask2"));
		assertEquals("revoke:3", status(t2));
		// UserTask1 reopens for lisi (executor 3).
		assertEquals(List.of("3"), jdbc.queryForList("SELECT EXECUTOR_ FROM ibps_bpm_task_assign WHERE TASK_ID_=?", String.class, task("UserTask1")));
		// from a sign node all its tasks go; a touched task can't be taken back
		instId = (String) start("{\"days\":5}").get("proInstId");
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree"));
		ok(act("lisi", "revoke", "taskId", task("SignTask1"), "actionName", "revoke"));
		assertEquals(List.of(), tasks("SignTask1"));
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree"));
		// zhaoliu saving his sign task counts as touching it, so lisi's revoke is then refused
		// with 60301.
		ok(act("zhaoliu", "saveAction", "taskId", tasks("SignTask1").get(1), "data", "{\"__form_opinion\":{\"o\":\"稍后\"}}"));
		assertEquals(60301, act("lisi", "revoke", "taskId", task("SignTask1"), "actionName", "revoke").get("state"));
	}

	@Test
	void triggerStartsTheFlowOfTheActionOnTheNode() throws Exception {
		// The node gains a trigger for the copy action whose flowKey $KEY resolves to this
		// definition's own key.
		String t1 = begin(2, "\"users\": [{ \"type\": \"user\", \"id\": \"3\" }]", "\"users\": [{ \"type\": \"user\", \"id\": \"3\" }], \"triggers\": [{\"action\": \"copy\", \"flowKey\": \"$KEY\"}]");
		ok(act("lisi", "trigger", "taskId", t1, "actionName", "custom", "actionAlias", "copy", "data", "{\"title\":\"调休\",\"days\":1}"));
		assertEquals(t1, task("UserTask1"));
		// The triggered action leaves UserTask1 open and starts a new instance of the same
		// definition, created by user 3 (lisi).
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE PROC_DEF_ID_=? AND CREATE_BY_='3'", defId));
	}
}
