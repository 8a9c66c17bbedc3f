/*
 * Tests /bpm/guide: one guide per definition id, where a second save replaces the context instead
 * of adding a row, and an empty context is refused with a message and nothing stored. The ids g1
 * and g2 are plain strings; no definition is created for them.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lc.ibps.AppTestBase;

class BpmGuideProviderTest extends AppTestBase {
	@Test
	@SuppressWarnings("unchecked")
	void saveGetAndUpdateOneGuidePerDefinition() throws Exception {
		assertEquals(200, call("admin", "/bpm/guide/save", "{\"defId\":\"g1\",\"context\":\"first\"}").get("state"));
		Map<String, Object> got = (Map<String, Object>) call("admin", "/bpm/guide/get", null, "defId", "g1").get("data");
		assertEquals("first", got.get("context"));

		// Saving again under g1 updates the guide, and the count below shows that only one row
		// exists.
		call("admin", "/bpm/guide/save", "{\"defId\":\"g1\",\"context\":\"second\"}");
		got = (Map<String, Object>) call("admin", "/bpm/guide/get", null, "defId", "g1").get("data");
		assertEquals("second", got.get("context"));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_guide WHERE DEF_ID_=?", "g1"));
	}

	@Test
	void emptyContextAnswersFailureAndSavesNothing() throws Exception {
		// An empty context is refused with the message below, and get then returns no data for g2.
		Map<String, Object> result = call("admin", "/bpm/guide/save", "{\"defId\":\"g2\",\"context\":\"\"}");
		assertEquals("保存流程指南失败：流程定义id和内容不能为空", result.get("message"));
		assertNull(call("admin", "/bpm/guide/get", null, "defId", "g2").get("data"));
	}
}
