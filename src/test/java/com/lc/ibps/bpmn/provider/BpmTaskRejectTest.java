/*
 * Tests rejecting back to earlier nodes: the toReject dialogs, choosing the target, normal versus
 * direct return, rejecting to the starter's first node, the async forms, gateways in front of the
 * first node, and parallel branches. Most tests go through atUserTask2, which deploys and starts
 * the example with UserTask2 given to role-finance and then has lisi agree at UserTask1. A few
 * tests redeploy with changed BPMN through deployXml, which replaces the shared xml before create.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;


@SuppressWarnings("unchecked")
class BpmTaskRejectTest extends BpmTaskTestBase {
	/**
	 * Makes UserTask2's candidate the role role-finance; sunqi handles its task through that role.
	 */
	static final String FINANCE = "\"users\": [{ \"type\": \"role\", \"id\": \"role-finance\" }]";

	/** the example with UserTask2's buttons (and attributes); lisi agrees at UserTask1; UserTask2's task */
	String atUserTask2(String attributes) throws Exception {
		// Adds the reject buttons and any given attributes to UserTask2's settings, with 2 days so
		// lisi's agree leads there.
		ok(act("lisi", "agree", "taskId", begin(2, FINANCE, "\"buttons\": [{\"alias\": \"agree\"}, {\"alias\": \"reject\"}, {\"alias\": \"rejectToPrevious\"},"
				+ " {\"alias\": \"rejectToStart\"}], \"attributes\": {" + attributes + "}, " + FINANCE), "actionName", "agree"));
		return task("UserTask2");
	}

	/**
	 * queryForObject needs exactly one assignment row for the node's first open task.
	 */
	String executor(String nodeId) {
		return jdbc.queryForObject("SELECT EXECUTOR_ FROM ibps_bpm_task_assign WHERE TASK_ID_=?", String.class, task(nodeId));
	}

	String approval(String taskId) {
		return jdbc.queryForObject("SELECT STATUS_||':'||OPINION_ FROM ibps_bpm_approval WHERE TASK_ID_=?", String.class, taskId);
	}

	/**
	 * Opens the dialog as sunqi and returns the node ids it offers, in the order given.
	 */
	List<String> nodes(String path, String taskId) throws Exception {
		Map<String, Object> data = (Map<String, Object>) ok(call("sunqi", path, null, "taskId", taskId));
		return ((List<Map<String, Object>>) data.get("bpmExecUserNode")).stream().map(n -> (String) n.get("nodeId")).toList();
	}

	@Test
	void toRejectListsEarlierNodesNarrowedBySectionAndRefusesForbidden() throws Exception {
		String t2 = atUserTask2("");
		// Only UserTask1 precedes UserTask2 on the 2-day path.
		assertEquals(List.of("UserTask1"), nodes("/bpm/task/toReject", t2));
		for (String path : List.of("toRejectStarter", "toRejectToPrevious", "toRejectToStart")) {
			// Each of these dialogs answers with the same task id.
			assertEquals(t2, ((Map<String, Object>) ok(call("sunqi", "/bpm/task/" + path, null, "taskId", t2))).get("taskId"));
		}
		// The section rule limits the targets to SignTask1, which this instance never passed, so
		// none are left.
		assertEquals(List.of(), nodes("/bpm/task/toReject", atUserTask2("\"rejectType\": \"section\", \"rejectSection\": \"SignTask1\"")));
		String forbidden = atUserTask2("\"rejectType\": \"forbidden\"");
		// A forbidden rejectType refuses both the dialog and the action with 60305.
		assertEquals(60305, call("sunqi", "/bpm/task/toReject", null, "taskId", forbidden).get("state"));
		assertEquals(60305, act("sunqi", "reject", "taskId", forbidden, "actionName", "reject").get("state"));
	}

	@Test
	void rejectOpensTheChosenNodeForItsHandlerAndFlowsOnFromThere() throws Exception {
		String t2 = atUserTask2("");
		// SignTask1 was not passed, so it cannot be a destination (60301).
		assertEquals(60301, act("sunqi", "reject", "taskId", t2, "actionName", "reject", "destination", "SignTask1").get("state"));
		ok(act("sunqi", "reject", "taskId", t2, "actionName", "reject", "opinion", "材料不全", "destination", "UserTask1", "backHandMode", "normal"));
		assertEquals("reject:材料不全", approval(t2));
		// UserTask1 reopens for its handler lisi (3), and after his agree the flow follows the
		// drawn path back to the role.
		assertEquals("3", executor("UserTask1"));
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree"));
		assertEquals("role-finance", executor("UserTask2"));
	}

	@Test
	void directRejectReturnsToTheRejectingNodeOnceTheTargetIsDone() throws Exception {
		// With direct mode, once UserTask1 is agreed the flow returns to UserTask2 for sunqi (6)
		// alone, not for the role.
		ok(act("sunqi", "rejectToPrevious", "taskId", atUserTask2(""), "actionName", "rejectToPrevious", "backHandMode", "direct"));
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree"));
		assertEquals("6", executor("UserTask2"));
		// from a sign node: all its tasks end; back there for the rejecting voter alone (the drawn flow would give two)
		instId = (String) start("{\"days\":5}").get("proInstId");
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree"));
		// admin's reject from the sign node ends all its tasks.
		ok(act("admin", "reject", "taskId", task("SignTask1"), "actionName", "reject", "destination", "UserTask1", "backHandMode", "direct"));
		assertEquals(List.of(), tasks("SignTask1"));
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree"));
		// The return goes to admin (user 1) only, so one sign task opens.
		assertEquals("1", executor("SignTask1"));
		assertEquals(1, tasks("SignTask1").size());
	}

	@Test
	void rejectToStarterGoesToTheFirstNodeAndTheAsyncFormsWork() throws Exception {
		String t2 = atUserTask2("");
		// The rejectToStarter action records itself as rejectToStart with the opinion.
		ok(act("sunqi", "rejectToStarter", "taskId", t2, "actionName", "rejectToStart", "opinion", "重填"));
		assertEquals("rejectToStart:重填", approval(t2));
		String t1 = task("UserTask1");
		// On the first node itself rejectToStarter is refused with 60301.
		assertEquals(60301, act("lisi", "rejectToStarter", "taskId", t1, "actionName", "rejectToStart").get("state"));
		ok(act("lisi", "agree", "taskId", t1, "actionName", "agree"));
		// Each async form answers before the task reopens, so waitUntil polls until UserTask1
		// appears.
		ok(act("sunqi", "rejectAsync", "taskId", task("UserTask2"), "actionName", "reject", "destination", "UserTask1"));
		waitUntil(() -> task("UserTask1") != null);
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree"));
		ok(act("sunqi", "rejectToPreviousAsync", "taskId", task("UserTask2"), "actionName", "rejectToPrevious"));
		waitUntil(() -> task("UserTask1") != null);
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree"));
		ok(act("sunqi", "rejectToStarterAsync", "taskId", task("UserTask2"), "actionName", "rejectToStart"));
		waitUntil(() -> task("UserTask1") != null);
	}

	@Test
	void theFirstNodeBehindAGatewayIsTheStartersNode() throws Exception {
		// Puts exclusive gateway Gate0 between StartEvent1 and UserTask1.
		xml = XML.replace("sourceRef=\"StartEvent1\" targetRef=\"UserTask1\"/>", "sourceRef=\"StartEvent1\" targetRef=\"Gate0\"/><exclusiveGateway id=\"Gate0\"/>"
				+ "<sequenceFlow id=\"Flow0\" sourceRef=\"Gate0\" targetRef=\"UserTask1\"/>");
		ok(act("sunqi", "rejectToStarter", "taskId", atUserTask2(""), "actionName", "rejectToStart"));
		// Behind the gateway UserTask1 still counts as the starter's node and reopens for lisi.
		assertEquals("3", executor("UserTask1"));
		// toStart also reports UserTask1 as the first node.
		assertEquals("UserTask1", ((Map<String, Object>) ok(call("zhangsan", "/bpm/instance/toStart", null, "defKey", key))).get("nodeId"));
		// Redeploys under a new key with skipFirstNode on, so the new instance starts past
		// UserTask1.
		deploy("\"skipFirstNode\": false", "\"skipFirstNode\": true");
		instId = (String) start("{\"days\":2}").get("proInstId");
		assertEquals(List.of(), tasks("UserTask1"));
	}

	/** the definition saved (with the settings unless null) and deployed under a new key */
	void deployXml(String xml, String setting) throws Exception {
		this.xml = xml;
		key = key();
		defId = create("admin", key, setting);
		ok(call("admin", "/bpm/definition/deploy", null, "defId", defId));
	}

	@Test
	void rejectToStarterIsRefusedBetweenParallelBranches() throws Exception {
		// Turns ExclusiveGateway1 into a parallel split, sends the UserTask2 and EndEvent1 flows
		// into a new Join1, and adds Join1 to EndEvent1, so UserTask2 runs beside another branch.
		deployXml(XML.replace("<exclusiveGateway id=\"ExclusiveGateway1\" name=\"天数\"/>", "<parallelGateway id=\"ExclusiveGateway1\"/><parallelGateway id=\"Join1\"/>")
				.replaceAll("targetRef=\"(UserTask2|EndEvent1)\"/>", "targetRef=\"Join1\"/>").replace("</process>", "<sequenceFlow id=\"Flow7\" sourceRef=\"Join1\" targetRef=\"EndEvent1\"/></process>"), SETTING);
		instId = (String) start("{\"days\":2}").get("proInstId");
		ok(act("lisi", "agree", "taskId", task("UserTask1"), "actionName", "agree"));
		// Inside a parallel branch both the dialog and the action are refused with 60301, and
		// UserTask1 stays closed.
		assertEquals(60301, call("sunqi", "/bpm/task/toRejectStarter", null, "taskId", task("UserTask2")).get("state"));
		assertEquals(60301, act("sunqi", "rejectToStarter", "taskId", task("UserTask2"), "actionName", "rejectToStart").get("state"));
		assertNull(task("UserTask1"));
	}

	@Test
	void afterAParallelJoinRejectSeesTheNodesOfEveryBranchNearestFirst() throws Exception {
		// The parallel definition is deployed with no settings.
		deployXml(read("src/test/resources/bpmn/parallel.bpmn"), null);
		instId = (String) start("{}").get("proInstId");
		for (String node : List.of("T1", "A", "B")) {
			ok(act("sunqi", "agree", "taskId", task(node), "actionName", "agree"));
		}
		// After the join, toReject lists the nodes of both branches nearest first: B, then A, then
		// T1.
		assertEquals(List.of("B", "A", "T1"), nodes("/bpm/task/toReject", task("T5")));
		ok(act("sunqi", "reject", "taskId", task("T5"), "actionName", "reject", "destination", "A"));
		assertNotNull(task("A"));
	}
}
