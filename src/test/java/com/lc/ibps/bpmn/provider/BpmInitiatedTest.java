/*
 * Exercises the personal office endpoints under /office/bpmInitiated/ as several accounts:
 * definitions a user may start, favourites, the user's own instances and drafts, revocable
 * instances and the four dashboards. Small helpers sit on the base class: list and num read a page
 * or a count from an office job, inst starts an instance of the deployed definition, and agree
 * approves an instance's single open task. The dashboard test snapshots every box count before
 * creating data and compares afterwards, so counts left by other tests do not affect it. That test
 * also pushes a property source into the shared Spring environment and removes it in a finally
 * block.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/** The personal office views: definitions to start, favourites, the user's instances and the dashboards */
@SuppressWarnings("unchecked")
class BpmInitiatedTest extends BpmTaskTestBase {
	static final String OFFICE = "/office/bpmInitiated/";
	/**
	 * Injected so the dashboard test can put its mode ahead of every other property source.
	 */
	@Autowired
	ConfigurableEnvironment env;

	/**
	 * Reads the dataResult list of a paged office job; the kv pairs go into the request through
	 * req, for example a filter column followed by its value.
	 */
	List<Map<String, Object>> list(String account, String job, String... kv) throws Exception {
		return (List<Map<String, Object>>) ((Map<String, Object>) ok(call(account, OFFICE + job, req(kv)))).get("dataResult");
	}

	/**
	 * Count jobs answer with a bare Integer rather than a page, so this cast fails if a job
	 * returns anything else.
	 */
	int num(String account, String job, String... kv) throws Exception {
		return (Integer) ok(call(account, OFFICE + job, req(kv)));
	}

	/**
	 * Starts one instance with fixed form data; a null nodeUsers keeps the definition's own
	 * assignees, otherwise the given JSON objects become the chosen users of UserTask1. The
	 * instance id is taken from the start result.
	 */
	String inst(String nodeUsers) throws Exception {
		String data = "{\"title\":\"t\",\"days\":1}";
		return (String) (nodeUsers == null ? start(data) : start(data, "nodeUsers", "{\"UserTask1\":[" + nodeUsers + "]}")).get("proInstId");
	}

	/**
	 * queryForObject needs exactly one row, so this works only while the instance has a single
	 * open task.
	 */
	void agree(String account, String instId) throws Exception {
		ok(act(account, "agree", "taskId", jdbc.queryForObject("SELECT ID_ FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", String.class, instId)));
	}

	@Test
	void processNewListsWhatTheUserMayStartWithFavouritesAndCategory() throws Exception {
		deploy();
		// The category and zhangsan's favourite are set first so the processNew row can show the
		// category name and the favourite flag.
		ok(call("admin", "/bpm/definition/setCategory", null, "typeId", "type-hr", "defIds", defId));
		ok(call("zhangsan", "/bpm/definition/saveFavorites", null, "defIds", defId));
		Map<String, Object> def = list("zhangsan", "processNew", "DEF_KEY_", key).get(0);
		assertEquals("人事流程", def.get("typeName"));
		assertEquals(true, def.get("favorites"));
		// sunqi may not start this definition, so the filtered list is empty.
		assertEquals(0, list("sunqi", "processNew", "DEF_KEY_", key).size());
		// For each account the count job, the full list and processNew2 must agree; processNew2 is
		// capped at 20 entries, so a count of 35 gives 20 and a count of 7 gives 7.
		for (String user : List.of("zhangsan", "sunqi", "admin")) {
			int n = num(user, "processNewCount");
			assertEquals(n, list(user, "processNew").size());
			assertEquals(Math.min(20, n), ((List<?>) ok(call(user, OFFICE + "processNew2", null))).size());
		}
	}

	@Test
	void favoritedListsTheUsersFavouritesInTheirOrder() throws Exception {
		// first and firstKey keep the earlier deployment, because the second deploy overwrites
		// defId and key.
		String first = deploy(), firstKey = key;
		deploy();
		ok(call("admin", "/bpm/definition/setCategory", null, "typeId", "type-finance", "defIds", defId));
		// Favourites are saved newer first, and the favorited list must come back in that same
		// order.
		ok(call("zhangsan", "/bpm/definition/saveFavorites", null, "defIds", defId, "defIds", first));
		ok(call("sunqi", "/bpm/definition/saveFavorites", null, "defIds", defId));
		List<Map<String, Object>> fav = list("zhangsan", "favorited", "DEF_KEY_:in", key + "," + firstKey);
		assertEquals(List.of(key, firstKey), List.of(fav.get(0).get("defKey"), fav.get(1).get("defKey")));
		assertEquals("财务流程", fav.get(0).get("typeName"));
		assertEquals(true, fav.get(1).get("favorites"));
		// The filter is by the same key as zhangsan's favourite, so the empty result shows a
		// favourite is hidden when the user may not start it.
		assertEquals(0, list("sunqi", "favorited", "DEF_KEY_", key).size()); // no right to start it
		// favoritedNew wraps the list in one box with key bpm and url favorites, holding both
		// filtered definitions.
		Map<String, Object> box = ((List<Map<String, Object>>) ok(call("zhangsan", OFFICE + "favoritedNew", req("DEF_KEY_:in", key + "," + firstKey)))).get(0);
		assertEquals(List.of("bpm", "favorites", 2), List.of(box.get("key"), box.get("url"), ((List<?>) box.get("data")).size()));
		// favoritedNew2 takes no filter and, like the other "2" jobs, caps its data at 20.
		box = ((List<Map<String, Object>>) ok(call("zhangsan", OFFICE + "favoritedNew2", null))).get(0);
		assertEquals(Math.min(20, list("zhangsan", "favorited").size()), ((List<?>) box.get("data")).size());
	}

	@Test
	void myInstancesInEachStateWithTheirCounts() throws Exception {
		deploy();
		// done is approved through both steps below, so only running stays in myRequest.
		String done = inst(null), running = inst(null);
		ok(call("zhangsan", "/bpm/instance/saveDraft", req("defId", defId, "data", "{\"title\":\"d\"}")));
		// After two approvals done has ended, which moves it out of myRequest and into
		// myCompleted.
		agree("lisi", done);
		agree("zhaoliu", done);
		assertEquals(List.of(running), list("zhangsan", "myRequest", "PROC_DEF_KEY_", key).stream().map(m -> m.get("id")).toList());
		assertEquals(1, num("zhangsan", "myRequestCount", "PROC_DEF_KEY_", key));
		assertEquals(1, num("zhangsan", "myDraftCount", "PROC_DEF_KEY_", key));
		assertEquals("draft", list("zhangsan", "myDraft", "PROC_DEF_KEY_", key).get(0).get("status"));
		for (String user : List.of("zhangsan", "lisi")) { // the starter and a handler
			assertEquals(List.of(done), list(user, "myCompleted", "PROC_DEF_KEY_", key).stream().map(m -> m.get("id")).toList());
		}
		// wangwu neither started nor handled the instance, so nothing is listed.
		assertEquals(0, list("wangwu", "myCompleted", "PROC_DEF_KEY_", key).size());
		// Unfiltered, the count still matches the full list, and myRequest2 is capped at 20.
		int n = num("zhangsan", "myRequestCount");
		assertEquals(n, list("zhangsan", "myRequest").size());
		assertEquals(Math.min(20, n), ((List<?>) ok(call("zhangsan", OFFICE + "myRequest2", null))).size());
		assertEquals(num("zhangsan", "myDraftCount"), list("zhangsan", "myDraft").size());
	}

	@Test
	void myRevokeCountsInstancesWhoseLastStepTheUserHandled() throws Exception {
		// Once lisi approves, lisi handled the instance's last step, so it counts for lisi and not
		// for the starter.
		ok(act("lisi", "agree", "taskId", begin(1)));
		assertEquals(1, num("lisi", "myRevokeCount", "PROC_DEF_KEY_", key));
		assertEquals(0, num("zhangsan", "myRevokeCount", "PROC_DEF_KEY_", key));
		// Revoking takes the instance back to UserTask1, so it no longer counts for lisi.
		ok(act("lisi", "revoke", "taskId", task("UserTask2"), "actionName", "revoke"));
		assertEquals(0, num("lisi", "myRevokeCount", "PROC_DEF_KEY_", key));
		// Approving again makes lisi the last handler once more.
		ok(act("lisi", "agree", "taskId", task("UserTask1")));
		assertEquals(1, num("lisi", "myRevokeCount", "PROC_DEF_KEY_", key));
		// After sunqi handles UserTask2 the last step is not lisi's, and the count drops to 0.
		ok(act("sunqi", "agree", "taskId", task("UserTask2")));
		assertEquals(0, num("lisi", "myRevokeCount", "PROC_DEF_KEY_", key));
	}

	@Test
	void removeDraftDeletesOnlyTheUsersOwnDrafts() throws Exception {
		deploy();
		// The draft's id comes from the variables of the saveDraft result.
		String draft = (String) ((Map<String, Object>) call("zhangsan", "/bpm/instance/saveDraft", req("defId", defId, "data", "{}")).get("variables")).get("proInstId");
		String running = inst(null);
		// Another account may not remove the draft, and the owner may not remove a running
		// instance through removeDraft; the count below confirms both rows remain.
		assertNotEquals(200, call("lisi", OFFICE + "removeDraft", null, "ids", draft).get("state"));
		assertNotEquals(200, call("zhangsan", OFFICE + "removeDraft", null, "ids", running).get("state"));
		assertEquals(2, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE ID_ IN (?,?)", draft, running));
		ok(call("zhangsan", OFFICE + "removeDraft", null, "ids", draft));
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE ID_=?", draft));
	}

	/**
	 * Order matters: assertGrown matches its delta arrays to these boards by index.
	 */
	static final String[] BOARDS = { "findDashboard", "findDashboardMobile", "findDashboardBpmn", "findDashboardPending" };

	// the counts of every box of every dashboard, each >= 0
	Map<String, List<Integer>> boards(String account) throws Exception {
		// LinkedHashMap keeps the boards in the order of BOARDS.
		Map<String, List<Integer>> map = new LinkedHashMap<>();
		for (String board : BOARDS) {
			List<Integer> counts = new ArrayList<>();
			for (Map<String, Object> box : (List<Map<String, Object>>) ok(call(account, OFFICE + board, null))) {
				// dataText holds the count as a string; a non-numeric text throws
				// NumberFormatException.
				counts.add(Integer.valueOf((String) box.get("dataText")));
				assertTrue(counts.get(counts.size() - 1) >= 0, board + " " + box);
			}
			map.put(board, counts);
		}
		return map;
	}

	/**
	 * deltas needs one array per board; deltas[b][i] is the expected growth of box i of BOARDS[b],
	 * and boxes past the array's length are not checked. Before 3, after 9 and delta 6 passes.
	 */
	void assertGrown(Map<String, List<Integer>> before, Map<String, List<Integer>> after, int[]... deltas) {
		for (int b = 0; b < BOARDS.length; b++) {
			for (int i = 0; i < deltas[b].length; i++) {
				assertEquals(deltas[b][i], after.get(BOARDS[b]).get(i) - before.get(BOARDS[b]).get(i), BOARDS[b] + " box " + i);
			}
		}
	}

	// a running delegation/transfer of the instance's task (wangwu's) to lisi; no endpoint writes task changes yet
	void change(String type, String instId) {
		// System.nanoTime keeps ids apart between calls, and one id serves both the change row and
		// its assignee row.
		String id = type + System.nanoTime(), taskId = jdbc.queryForObject("SELECT ID_ FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", String.class, instId);
		jdbc.update("INSERT INTO ibps_bpm_task_change (ID_, TASK_ID_, PROC_INST_ID_, CHANGE_TYPE_, OWNER_ID_, STATUS_) VALUES (?,?,?,?,'4','running')", id, taskId, instId, type);
		jdbc.update("INSERT INTO ibps_bpm_task_change_assign (ID_, TASK_CHANGE_ID_, TYPE_, EXECUTOR_) VALUES (?,?,'user','3')", id, id);
	}

	@ParameterizedTest
	@ValueSource(strings = { "", "executor", "jd-async-tool" })
	void dashboardsCountForTheUserInEachMode(String mode) throws Exception {
		// addFirst lets this value win over any other source of bpm.dashboard.multi-task; the
		// empty string is one of the tested modes.
		env.getPropertySources().addFirst(new MapPropertySource("mode", Map.of("bpm.dashboard.multi-task", mode)));
		try {
			// Snapshots are taken before deploying so the deltas count only what this test
			// creates.
			Map<String, List<Integer>> lisi = boards("lisi"), zhangsan = boards("zhangsan");
			deploy();
			// mine goes to one user; the loop adds one instance each for an org, role, position
			// and group party, spliced into the JSON by closing and reopening the quoted type.
			String mine = inst("{\"type\":\"user\",\"id\":\"3\"}");
			for (String party : List.of("org\",\"id\":\"org-dev", "role\",\"id\":\"role-manager", "position\",\"id\":\"pos-dev-lead", "group\",\"id\":\"grp-approvers")) {
				inst("{\"type\":\"" + party + "\"}");
			}
			// The two instances assigned to user 4 get a running shift and assignee change each,
			// which the later pending counts include.
			change("shift", inst("{\"type\":\"user\",\"id\":\"4\"}"));
			change("assignee", inst("{\"type\":\"user\",\"id\":\"4\"}"));
			ok(call("zhangsan", "/bpm/instance/saveDraft", req("defId", defId, "data", "{}")));
			// Two approvals end mine, so it counts as completed for lisi and the starter.
			agree("lisi", mine);
			agree("zhaoliu", mine);
			// dashboard: pending, handled, completed, delegate, newProcess, myRequest, myCompleted, myDraft; mobile: pending (by kind),
			// handled, completed, myRequest, newProcess, myDraft, myRevoke, delegate; bpmn: newProcess, handled, completed, myRequest,
			// myCompleted, myDraft; pending: user, org, orgManager, shift, role, position, group, assignee
			assertGrown(lisi, boards("lisi"), new int[] { 6, 1, 1, 2, 1, 0, 1, 0 }, new int[] { 5, 1, 1, 0, 1, 0, 0, 2 }, new int[] { 1, 1, 1, 0, 1, 0 },
					new int[] { 0, 1, 1, 1, 1, 1, 1, 1 });
			Map<String, List<Integer>> now = boards("zhangsan");
			// The user's own task list gives the reference for the pending box.
			Map<String, Object> tasks = (Map<String, Object>) ok(call("zhangsan", "/bpm/task/queryByUserId", "{}"));
			assertEquals(((List<?>) tasks.get("dataResult")).size(), now.get(BOARDS[0]).get(0)); // pending = the user's task list
			assertGrown(zhangsan, now, new int[] { 1, 0, 0, 0, 1, 6, 1, 1 }, new int[] { 1, 0, 0, 6, 1, 1, 0, 0 }, new int[] { 1, 0, 0, 6, 1, 1 },
					new int[] { 0, 1, 0, 0, 0, 0, 0, 0 });
		} finally {
			// Removing the source restores the environment for other tests even when an assertion
			// fails.
			env.getPropertySources().remove("mode");
		}
	}
}
