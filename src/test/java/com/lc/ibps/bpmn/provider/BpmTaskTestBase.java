package com.lc.ibps.bpmn.provider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.core.util.JacksonUtil;

/** An instance of the example started as zhangsan, and its open tasks */
abstract class BpmTaskTestBase extends BpmInstTestBase {
	protected String instId;

	/** deploys the example (with the replacements of deploy) and starts it with the given leave days; the UserTask1 task (lisi's) */
	String begin(int days, String... replace) throws Exception {
		deploy(replace);
		instId = (String) start("{\"title\":\"年假\",\"days\":" + days + "}").get("proInstId");
		return task("UserTask1");
	}

	/** the open task of the node (the first when several) */
	String task(String nodeId) {
		List<String> ids = tasks(nodeId);
		return ids.isEmpty() ? null : ids.get(0);
	}

	List<String> tasks(String nodeId) {
		// Ordering by assignee keeps a sign node's tasks in the same order on every call, so an
		// index picks the same voter each time; task() gives the lowest assignee's.
		return jdbc.queryForList("SELECT ID_ FROM ibps_bpm_tasks WHERE PROC_INST_ID_=? AND NODE_ID_=? ORDER BY ASSIGNEE_ID_", String.class, instId, nodeId);
	}

	/** a task action (/bpm/task/<action>) with a JSON body of the given fields (name, value, ...) */
	Map<String, Object> act(String account, String action, Object... kv) throws Exception {
		Map<String, Object> body = new LinkedHashMap<>();
		// Insertion order is kept. Values need not be strings (a Map becomes a JSON object), and
		// an odd count throws.
		for (int i = 0; i < kv.length; i += 2) {
			body.put((String) kv[i], kv[i + 1]);
		}
		return call(account, "/bpm/task/" + action, JacksonUtil.toJsonString(body));
	}
}
