/*
 * Checks that instance query, get, save and remove respect who may see or delete an instance. ids
 * lists the visible instance ids of the current key for an account, sorted so comparisons do not
 * depend on page order. One running instance and one draft by another account are made, then
 * compared for admin, the starter, the first handler and the draft owner.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lc.ibps.base.core.util.JacksonUtil;

/** Listing, reading, saving and removing instances */
@SuppressWarnings("unchecked")
class BpmInstManageTest extends BpmInstTestBase {
	private List<Object> ids(String account) throws Exception {
		Map<String, Object> page = (Map<String, Object>) ok(call(account, "/bpm/instance/query", req("PROC_DEF_KEY_", key)));
		// Sorting makes the list comparable with the expected ids whatever order the page uses.
		return ((List<Map<String, Object>>) page.get("dataResult")).stream().map(i -> i.get("id")).sorted().collect(Collectors.toList());
	}

	@Test
	void queryGetSaveAndRemoveWithRights() throws Exception {
		deploy();
		String mine = (String) start("{}").get("proInstId");
		String draft = (String) ((Map<String, Object>) call("wangwu", "/bpm/instance/saveDraft", req("defId", defId)).get("variables")).get("proInstId");
		assertEquals(List.of(draft, mine).stream().sorted().toList(), ids("admin"));
		assertEquals(List.of(mine), ids("zhangsan"));
		assertEquals(List.of(mine), ids("lisi"), "the handler of the first task");
		assertEquals(List.of(draft), ids("wangwu"));

		Map<String, Object> inst = (Map<String, Object>) ok(call("admin", "/bpm/instance/get", null, "id", mine));
		String bizKey = (String) inst.get("bizKey");
		assertEquals(mine, ((Map<String, Object>) ok(call("admin", "/bpm/instance/getByDefKeyBizKey", null, "defKey", key, "bizKey", bizKey))).get("id"));
		// An unknown bizKey gives an empty action status rather than an error.
		assertEquals("", call("admin", "/bpm/instance/getActionStatus", null, "bizKey", "none").get("data"));
		// The map returned by get is posted back to save with only the subject changed.
		inst.put("subject", "改过的主题");
		ok(call("admin", "/bpm/instance/save", JacksonUtil.toJsonString(inst)));
		assertEquals("改过的主题", jdbc.queryForObject("SELECT SUBJECT_ FROM ibps_bpm_inst WHERE ID_=?", String.class, mine));

		// zhangsan may delete only mine, so a mixed request answers state 300, names mine in
		// canDeleteIds and deletes nothing.
		Map<String, Object> warn = call("zhangsan", "/bpm/instance/remove", null, "ids", mine + "," + draft);
		assertEquals(300, warn.get("state"));
		assertEquals(mine, ((Map<String, Object>) warn.get("variables")).get("canDeleteIds"));
		assertEquals(2, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE ID_ IN (?,?)", mine, draft));
		ok(call("zhangsan", "/bpm/instance/remove", null, "ids", mine));
		// admin may remove the draft that zhangsan could not.
		ok(call("admin", "/bpm/instance/remove", null, "ids", draft));
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE ID_ IN (?,?)", mine, draft));
		// Removing an instance also removes its tasks.
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", mine));
	}
}
