/*
 * Follows a draft from saving with data, through loading it as a form with a removeDraft button
 * and as a copy without the record id, to starting it under the same instance id and business key;
 * a second draft is saved asynchronously and then removed through the office endpoint.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class BpmInstDraftTest extends BpmInstTestBase {
	@Test
	void draftKeepsDataStartsAndIsRemoved() throws Exception {
		deploy();
		Map<String, Object> v = (Map<String, Object>) call("zhangsan", "/bpm/instance/saveDraft", req("defId", defId, "data", "{\"title\":\"草稿\"}")).get("variables");
		String draftId = (String) v.get("proInstId"), bizKey = (String) v.get("bizKey");
		assertEquals("draft", jdbc.queryForObject("SELECT STATUS_ FROM ibps_bpm_inst WHERE ID_=?", String.class, draftId));

		// Without copy the form is not a start form yet still carries the draft's data.
		Map<String, Object> form = (Map<String, Object>) ok(call("zhangsan", "/bpm/instance/getFormData", null, "defId", defId, "proInstId", draftId));
		assertEquals(false, form.get("isStart"));
		assertTrue(((String) form.get("boData")).contains("草稿"));
		assertTrue(((List<Map<String, Object>>) form.get("buttons")).stream().anyMatch(b -> "removeDraft".equals(b.get("alias"))));
		// copy=true returns the data without its id field.
		form = (Map<String, Object>) ok(call("zhangsan", "/bpm/instance/getFormData", null, "defId", defId, "proInstId", draftId, "copy", "true"));
		assertFalse(((String) form.get("boData")).contains("\"id\""));

		// Starting with proInstId reuses the draft rather than creating a new instance.
		v = start("{\"title\":\"草稿已提交\"}", "proInstId", draftId);
		assertEquals(draftId, v.get("proInstId"));
		assertEquals(bizKey, v.get("bizKey"));
		assertEquals("running", jdbc.queryForObject("SELECT STATUS_ FROM ibps_bpm_inst WHERE ID_=?", String.class, draftId));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", draftId));

		ok(call("zhangsan", "/bpm/instance/saveDraftAsync", req("defKey", key, "data", "{\"title\":\"异步草稿\"}")));
		// The first draft is running by now, so exactly one draft of this key can exist once the
		// async save finishes.
		waitUntil(() -> count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE PROC_DEF_KEY_=? AND STATUS_='draft'", key) == 1);
		String asyncDraft = jdbc.queryForObject("SELECT ID_ FROM ibps_bpm_inst WHERE PROC_DEF_KEY_=? AND STATUS_='draft'", String.class, key);
		ok(call("zhangsan", "/office/bpmInitiated/removeDraft", null, "ids", asyncDraft));
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE ID_=?", asyncDraft));
	}
}
