/*
 * Checks ending an instance by hand, suspending and recovering it, and adding signers to a sign
 * node, all through the task endpoints, with outcomes verified in the database tables and the
 * Activiti runtime. Tests switch instId between instances they start, and task() follows whichever
 * one is current.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Ending, suspending and adding signers */
class BpmTaskEndTest extends BpmTaskTestBase {
	@Autowired
	private RuntimeService runtimeService;

	/**
	 * Deploys and starts the example with an endProcess button added after agree; it returns
	 * lisi's UserTask1 task.
	 */
	String endable(int days) throws Exception {
		return begin(days, "{ \"name\": \"同意\", \"alias\": \"agree\" }", "{ \"name\": \"同意\", \"alias\": \"agree\" }, { \"name\": \"终止\", \"alias\": \"endProcess\" }");
	}

	/**
	 * Checks that the history status is manualend, that the history approval carries the given
	 * reason as its opinion, that no task or live instance row remains, and that Activiti holds no
	 * process under the instance's business key.
	 */
	void assertEnded(String reason) {
		assertEquals("manualend", jdbc.queryForObject("SELECT STATUS_ FROM ibps_bpm_inst_his WHERE ID_=?", String.class, instId));
		assertEquals("manualend:" + reason, jdbc.queryForObject("SELECT STATUS_||':'||OPINION_ FROM ibps_bpm_approval_his WHERE PROC_INST_ID_=?", String.class, instId));
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", instId) + count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE ID_=?", instId));
		assertEquals(0, runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(jdbc.queryForObject("SELECT BIZ_KEY_ FROM ibps_bpm_inst_his WHERE ID_=?", String.class, instId)).count());
	}

	@Test
	void endProcessEndsTheInstanceAsManuallyEndedInBothForms() throws Exception {
		// Without the endProcess button even lisi gets 60305.
		assertEquals(60305, call("lisi", "/bpm/task/doEndProcess", null, "taskId", begin(2), "endReason", "x").get("state"));
		String t1 = endable(2);
		// wangwu is not the task's handler and gets 60301.
		assertEquals(60301, call("wangwu", "/bpm/task/toEndProcess", null, "taskId", t1).get("state"));
		ok(call("lisi", "/bpm/task/toEndProcess", null, "taskId", t1));
		ok(call("lisi", "/bpm/task/doEndProcess", null, "taskId", t1, "messageType", "inner", "endReason", "不再需要"));
		assertEnded("不再需要");
		instId = (String) start("{\"days\":2}").get("proInstId");
		// The Vo form takes a JSON body whose taskIds may be a comma-separated list.
		ok(call("admin", "/bpm/task/doEndProcessVo", "{\"taskIds\": \"" + task("UserTask1") + "\", \"endReason\": \"重复\"}"));
		assertEnded("重复");
	}

	@Test
	void suspendedTasksRefuseActionsUntilRecovered() throws Exception {
		String a = begin(2), first = instId;
		ok(call("admin", "/bpm/task/suspendProcess", null, "taskId", a));
		assertEquals("suspend", jdbc.queryForObject("SELECT STATUS_ FROM ibps_bpm_inst WHERE ID_=?", String.class, instId));
		// A suspended instance refuses the agree with 60304 until it is recovered.
		assertEquals(60304, act("lisi", "agree", "taskId", a, "actionName", "agree").get("state"));
		ok(call("admin", "/bpm/task/recoverProcess", null, "taskId", a));
		instId = (String) start("{\"days\":2}").get("proInstId");
		String b = task("UserTask1");
		ok(call("admin", "/bpm/task/batchSuspendProcess", null, "taskIds", a + "," + b));
		// The batch suspend marks both tasks, from two instances, with SUSPEND_STATE_ 2.
		assertEquals(2, count("SELECT COUNT(*) FROM ibps_bpm_tasks WHERE ID_ IN (?,?) AND SUSPEND_STATE_=2", a, b));
		assertEquals(60304, act("lisi", "agreeBatch", "taskIds", b, "actionName", "agree").get("state"));
		ok(call("admin", "/bpm/task/batchRecoverProcess", null, "taskIds", a + "," + b));
		// After the batch recover, one agreeBatch completes both tasks.
		ok(act("lisi", "agreeBatch", "taskIds", a + "," + b, "actionName", "agree"));
		assertNotNull(task("UserTask2"));
		instId = first;
		// The first instance, suspended and recovered twice, is back to running.
		assertEquals("running", jdbc.queryForObject("SELECT STATUS_ FROM ibps_bpm_inst WHERE ID_=?", String.class, instId));
	}

	@Test
	@SuppressWarnings("unchecked")
	void addSignGivesNewSignersTasksWhoseVotesCount() throws Exception {
		String sign = "\"users\": [{ \"type\": \"user\", \"id\": \"1,5\" }]";
		// The sign node gets users 1 and 5 plus an addSign button, and its voteAmount rises from
		// 50 to 60.
		ok(act("lisi", "agree", "taskId", begin(5, sign, "\"buttons\": [{\"alias\": \"agree\"}, {\"alias\": \"addSign\"}], " + sign, "\"voteAmount\": 50", "\"voteAmount\": 60"),
				"actionName", "agree"));
		List<String> tasks = tasks("SignTask1");
		Map<String, Object> to = call("admin", "/bpm/task/toAddSignTask", null, "taskId", tasks.get(1));
		// The add-sign dialog offers the inner message type.
		assertTrue(((String) ((Map<String, Object>) to.get("variables")).get("messageTypes")).contains("inner"));
		String body = "{\"taskId\": \"" + tasks.get(1) + "\", \"addSignTaskUserId\": \"6\", \"messageType\": \"inner\", \"addReason\": \"财务\"}";
		// zhaoliu is refused with 60301 on his own task; admin adds user 6 to it, giving three
		// sign tasks.
		assertEquals(60301, call("zhaoliu", "/bpm/task/doAddSignTask", body).get("state"));
		ok(call("admin", "/bpm/task/doAddSignTask", body));
		assertEquals(3, tasks("SignTask1").size());
		ok(act("admin", "oppose", "taskId", tasks.get(0), "actionName", "oppose"));
		ok(act("zhaoliu", "agree", "taskId", tasks.get(1), "actionName", "agree"));
		// With admin's oppose and zhaoliu's agree counted, the node is still undecided.
		assertNull(task("UserTask2"));
		// The added signer's agree (sunqi's task, the only one left) decides the node as agree and
		// opens UserTask2.
		ok(act("sunqi", "agree", "taskId", task("SignTask1"), "actionName", "agree"));
		assertEquals("agree", runtimeService.getVariable(jdbc.queryForObject("SELECT BPMN_INST_ID_ FROM ibps_bpm_inst WHERE ID_=?", String.class, instId), "signResult_SignTask1"));
		assertNotNull(task("UserTask2"));
	}
}
