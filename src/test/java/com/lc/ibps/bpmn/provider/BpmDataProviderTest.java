/*
 * Tests the /bpm/data clearing endpoints against three seeded instances. setUp empties everything
 * through clearAll and deploys the "simple" engine definition if it is absent. It then starts
 * three engine instances and writes matching platform rows into every table the clearing covers,
 * plus child rows linked through derived exec, notify and change ids. rows counts what remains of
 * one instance across platform and engine tables. Each test then compares a cleared instance
 * against zero and an untouched one against its count from before the call. The last test uses the
 * inherited begin and act flow instead of the seeded rows.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.activiti.engine.RuntimeService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Three engine instances with platform rows: A running, B in history, C running under another key */
class BpmDataProviderTest extends BpmTaskTestBase {
	/**
	 * Platform tables keyed by the platform instance id in PROC_INST_ID_. setUp writes one row per
	 * instance into each of them and rows counts them back, so a table added here is both seeded
	 * and checked.
	 */
	private static final String[] INST_TABLES = { "ibps_bpm_approval", "ibps_bpm_approval_his", "ibps_bpm_oper_log",
			"ibps_bpm_task_supervise_rec", "ibps_bpm_task_reminder_rec", "ibps_bpm_task_pendding", "ibps_bpm_task_assign",
			"ibps_bpm_tasks", "ibps_bpm_bus_rel" };
	/**
	 * Engine tables keyed by the engine instance id; they are only counted here, because starting
	 * the instance fills them.
	 */
	private static final String[] ACT_TABLES = { "act_ru_variable", "act_ru_task", "act_ru_identitylink", "act_ru_execution", "act_hi_procinst",
			"act_hi_taskinst", "act_hi_actinst", "act_hi_varinst" };
	@Autowired
	private RuntimeService runtimeService;
	/**
	 * Engine instance ids of A, B and C in that order, rewritten by every setUp.
	 */
	private final String[] bpmnIds = new String[3];

	@BeforeEach
	void setUp() throws Exception {
		// Clearing first keeps rows left by earlier tests from changing the counts.
		call("admin", "/bpm/data/clearAll", null);
		// Deploys only when no version of key "simple" exists, so repeated setUp calls reuse one
		// deployment.
		if (repositoryService.createProcessDefinitionQuery().processDefinitionKey("simple").count() == 0) {
			repositoryService.createDeployment().addClasspathResource("bpmn/simple.bpmn").deploy();
		}
		String[] names = { "A", "B", "C" };
		for (int i = 0; i < 3; i++) {
			bpmnIds[i] = runtimeService.startProcessInstanceByKey("simple", Collections.singletonMap("v", (Object) names[i])).getId();
			// B (i == 1) gets its row in the history table while A and C stay running; C is given
			// definition key "other" so that clearing by key "key" must spare it.
			String table = i == 1 ? "ibps_bpm_inst_his" : "ibps_bpm_inst";
			jdbc.update("INSERT INTO " + table + " (ID_, PROC_DEF_KEY_, BIZ_KEY_, BPMN_INST_ID_) VALUES (?,?,?,?)", names[i], i == 2 ? "other" : "key",
					"biz" + names[i], bpmnIds[i]);
			for (String t : INST_TABLES) {
				// The row id is the table name plus the instance name, for example
				// "ibps_bpm_tasksA", which keeps ids unique across tables and instances.
				jdbc.update("INSERT INTO " + t + " (ID_, PROC_INST_ID_) VALUES (?,?)", t + names[i], names[i]);
			}
			jdbc.update("INSERT INTO ibps_bpm_exec (ID_, PROC_INST_ID_) VALUES (?,?)", "exec" + names[i], names[i]);
			// Child rows point at their parent's id rather than the instance id, e.g. "seqA"
			// refers to "execA", so they can be reached only through the parent.
			jdbc.update("INSERT INTO ibps_bpm_exec_seq (ID_, SRC_EXEC_ID_) VALUES (?,?)", "seq" + names[i], "exec" + names[i]);
			jdbc.update("INSERT INTO ibps_bpm_oper_notify (ID_, PROC_INST_ID_) VALUES (?,?)", "notify" + names[i], names[i]);
			jdbc.update("INSERT INTO ibps_bpm_oper_notify_recer (ID_, NOTIFY_ID_) VALUES (?,?)", "recer" + names[i], "notify" + names[i]);
			jdbc.update("INSERT INTO ibps_bpm_task_change (ID_, PROC_INST_ID_) VALUES (?,?)", "change" + names[i], names[i]);
			jdbc.update("INSERT INTO ibps_bpm_task_change_assign (ID_, TASK_CHANGE_ID_) VALUES (?,?)", "ca" + names[i], "change" + names[i]);
			jdbc.update("INSERT INTO ibps_bpm_task_sign (ID_, INST_ID_) VALUES (?,?)", "sign" + names[i], names[i]);
		}
	}

	private int rows(int i) {
		// Maps the index to the seeded name, 0 to "A", 1 to "B", 2 to "C".
		return rows(new String[] { "A", "B", "C" }[i], bpmnIds[i]);
	}

	/** rows left of the instance in every table the clearing names */
	private int rows(String id, String bpmnId) {
		// Counts the instance row in both the running and the history table, so B, which lives
		// only in history, is found too.
		int n = count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE ID_=?", id) + count("SELECT COUNT(*) FROM ibps_bpm_inst_his WHERE ID_=?", id);
		for (String t : INST_TABLES) {
			n += count("SELECT COUNT(*) FROM " + t + " WHERE PROC_INST_ID_=?", id);
		}
		// Children are found through the same derived parent ids setUp wrote ("exec" + id and so
		// on); ibps_bpm_exec itself is not counted here.
		n += count("SELECT COUNT(*) FROM ibps_bpm_exec_seq WHERE SRC_EXEC_ID_=?", "exec" + id)
				+ count("SELECT COUNT(*) FROM ibps_bpm_oper_notify_recer WHERE NOTIFY_ID_=?", "notify" + id)
				+ count("SELECT COUNT(*) FROM ibps_bpm_task_change_assign WHERE TASK_CHANGE_ID_=?", "change" + id)
				+ count("SELECT COUNT(*) FROM ibps_bpm_task_sign WHERE INST_ID_=?", id);
		for (String t : ACT_TABLES) {
			n += count("SELECT COUNT(*) FROM " + t + " WHERE PROC_INST_ID_=?", bpmnId);
		}
		return n;
	}

	@Test
	void clearByInstIdRemovesOnlyThatInstance() throws Exception {
		// A and C are seeded with the same number of rows, so C still matching A's count from
		// before the call shows that C was left untouched.
		int full = rows(0);
		assertEquals(200, call("admin", "/bpm/data/clearDataByInstId", null, "instId", "A").get("state"));
		assertEquals(0, rows(0));
		assertEquals(full, rows(2));
		// B exists only in the history table; clearing by instance id must reach it there as well.
		call("admin", "/bpm/data/clearDataByInstId", null, "instId", "B");
		assertEquals(0, rows(1));
	}

	@Test
	void clearByBizKeyAndDefKeyReachRunningAndHistory() throws Exception {
		int full = rows(2);
		call("admin", "/bpm/data/clearDataByBizId", null, "bizKey", "bizB");
		assertEquals(0, rows(1));
		// a draft of the key has no engine instance
		jdbc.update("INSERT INTO ibps_bpm_inst (ID_, PROC_DEF_KEY_, STATUS_) VALUES ('D', 'key', 'draft')");
		ok(call("admin", "/bpm/data/clearDataByDefKey", null, "defKey", "key"));
		assertEquals(0, rows(0));
		assertEquals(full, rows(2));
	}

	@Test
	void clearAllEmptiesEveryTable() throws Exception {
		call("admin", "/bpm/data/clearAll", null);
		// act_ru_execution is counted across the whole table, not only for the three instances.
		assertEquals(0, rows(0) + rows(1) + rows(2) + count("SELECT COUNT(*) FROM act_ru_execution"));
	}

	@Test
	void clearRemovesInstancesWaitingInTheSignNode() throws Exception {
		int full = rows(2);
		// Runs once for each clearing route. Each round starts a fresh flow and agrees it into the
		// sign node, where two sign tasks wait. The parameter value is instId or key depending on
		// the route.
		for (String[] by : new String[][] { { "clearDataByInstId", "instId" }, { "clearDataByDefKey", "defKey" } }) {
			ok(act("lisi", "agree", "taskId", begin(5), "actionName", "agree"));
			assertEquals(2, tasks("SignTask1").size());
			// The engine id is read before the call, because clearing deletes this row.
			String bpmnId = jdbc.queryForObject("SELECT BPMN_INST_ID_ FROM ibps_bpm_inst WHERE ID_=?", String.class, instId);
			ok(call("admin", "/bpm/data/" + by[0], null, by[1], by[1].equals("instId") ? instId : key));
			// ibps_bpm_exec is added because rows does not count it.
			assertEquals(0, rows(instId, bpmnId) + count("SELECT COUNT(*) FROM ibps_bpm_exec WHERE PROC_INST_ID_=?", instId));
		}
		// C, filed under key "other", survives both rounds, including the clearing by the test
		// definition's key.
		assertEquals(full, rows(2));
	}
}
