/*
 * Tests the /bpm/definition endpoints on definitions made from the example by the base class. It
 * covers save and read, listing under rights and filters, deploy and redeploy, copy, category and
 * removal, test data cleaning, suspension, favorites, export and import, and lookups by form key
 * and print template. deploy returns the engine definition id the platform records for a
 * definition, and list returns the keys an account may see. xml fetches stored or engine XML as
 * text, and start writes an engine instance together with its platform row. Every test makes its
 * own keys, so no test reads another test's definitions.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.engine.RuntimeService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import com.lc.ibps.base.core.util.JacksonUtil;

@SuppressWarnings("unchecked")
class BpmDefinitionProviderTest extends BpmDefinitionTestBase {
	@Autowired
	private RuntimeService runtimeService;

	private String deploy(String defId) throws Exception {
		// After deploying, it reads back bpmnDefId through get; this is the id the engine
		// assigned, which tests compare against RepositoryService.
		ok(call("admin", "/bpm/definition/deploy", null, "defId", defId));
		return (String) ((Map<String, Object>) ok(call("admin", "/bpm/definition/get", null, "defId", defId))).get("bpmnDefId");
	}

	/** keys of the main definitions the account lists among the given keys, with extra parameters */
	private List<Object> list(String account, String keys, String... params) throws Exception {
		// The first parameter limits the query to the given comma-separated keys, so definitions
		// from other tests never show up. Extra params come as name, value pairs; for example
		// ("formKey", "leaveForm") appends {"key":"formKey","value":"leaveForm"}. An odd count
		// makes params[i + 1] run past the end.
		StringBuilder p = new StringBuilder("{\"key\":\"DEF_KEY_:in\",\"value\":\"" + keys + "\"}");
		for (int i = 0; i < params.length; i += 2) {
			p.append(",{\"key\":\"").append(params[i]).append("\",\"value\":\"").append(params[i + 1]).append("\"}");
		}
		Map<String, Object> page = (Map<String, Object>) ok(call(account, "/bpm/definition/query", "{\"parameters\":[" + p + "]}"));
		return ((List<Map<String, Object>>) page.get("dataResult")).stream().map(d -> d.get("defKey")).collect(Collectors.toList());
	}

	private String xml(String defId, String type) throws Exception {
		// Calls mvc directly because the body is XML text rather than a JSON result. Type "def"
		// returns the saved designer XML, and "bpmn" returns the XML whose process id is the
		// definition key.
		return mvc.perform(post("/bpm/definition/bpmnXml").header("X-User-Account", "admin").param("defId", defId).param("type", type)).andReturn()
				.getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	@Test
	void saveUpdateReadAndCheckExistence() throws Exception {
		String key = key(), defId = create("admin", key, null);
		Map<String, Object> def = def(key);
		// A newly saved definition starts as a draft in test status.
		assertEquals("draft", def.get("status"));
		assertEquals("test", def.get("testStatus"));
		// Saving with only defId and name renames the definition; the next check shows that the
		// XML left out of the request is kept unchanged.
		ok(call("admin", "/bpm/definition/save", "{\"defId\":\"" + defId + "\",\"name\":\"改名\"}"));
		assertEquals("改名", ((Map<String, Object>) ok(call("admin", "/bpm/definition/get", null, "defId", defId))).get("name"));
		assertEquals(XML, xml(defId, "def"));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_define WHERE DEF_KEY_=?", key));
		assertEquals(true, ok(call("admin", "/bpm/definition/isDefKeyExists", null, "defKey", key)));
		assertEquals(false, ok(call("admin", "/bpm/definition/isDefKeyExists", null, "defKey", "nokey")));
		assertEquals(true, ok(call("admin", "/bpm/definition/checkExist", null, "defId", defId)));
		assertEquals(false, ok(call("admin", "/bpm/definition/checkExist", null, "defKey", "nokey")));
		// With neither defId nor defKey, the answer carries data false and a message saying the
		// definition does not exist.
		Map<String, Object> neither = call("admin", "/bpm/definition/checkExist", null);
		assertEquals(false, neither.get("data"));
		assertEquals("流程定义不存在", neither.get("message"));
		// Saving a second definition under an existing key without a defId is refused.
		assertNotEquals(200, call("admin", "/bpm/definition/save", JacksonUtil.toJsonString(Map.of("defKey", key, "name", "重复"))).get("state"));
	}

	@Test
	void queryListsMainVersionsTheUserMaySee() throws Exception {
		String a = key(), b = key(), c = key(), keys = a + "," + b + "," + c;
		create("admin", a, SETTING);
		create("admin", b, null);
		// a gets the example settings, b no settings, and c rights for user id 5 only.
		create("admin", c, "{\"attributes\":{\"rights\":[{\"type\":\"user\",\"id\":\"5\"}]}}");
		// Results come in reverse creation order. b, saved without settings, is the one key all
		// four accounts see; the other accounts see subsets shaped by the rights on a and c.
		assertEquals(List.of(c, b, a), list("admin", keys));
		assertEquals(List.of(b), list("sunqi", keys));
		assertEquals(List.of(b, a), list("zhangsan", keys));
		assertEquals(List.of(c, b, a), list("zhaoliu", keys));
		// The formKey and boId filters match only a, whose settings are the example's; filter with
		// a's key leaves a out.
		assertEquals(List.of(a), list("admin", keys, "formKey", "leaveForm"));
		assertEquals(List.of(a), list("admin", keys, "boId", "bo-leave"));
		assertEquals(List.of(c, b), list("admin", keys, "filter", a));
	}

	@Test
	void deployAgainAfterAChangeMakesANewMainVersion() throws Exception {
		String key = key(), defId = create("admin", key, SETTING), bpmnDefId = deploy(defId);
		assertEquals(key, repositoryService.getProcessDefinition(bpmnDefId).getKey());
		assertEquals("deploy", def(key).get("status"));
		assertTrue(xml(defId, "bpmn").contains("<process id=\"" + key + "\""));
		// Changes the deployed definition's XML by renaming the 人事备案 node to 人事归档.
		ok(call("admin", "/bpm/definition/save", JacksonUtil.toJsonString(Map.of("defId", defId, "defXml", XML.replace("人事备案", "人事归档")))));
		// The second deploy makes a new main definition with its own id and version 2 and a second
		// engine version, while listing still yields the key once.
		ok(call("admin", "/bpm/definition/deploy", null, "defId", defId));
		Map<String, Object> main = def(key);
		assertNotEquals(defId, main.get("id"));
		assertEquals(2, main.get("version"));
		assertEquals("deploy", main.get("status"));
		assertEquals(2, repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).count());
		assertEquals(List.of(key), list("admin", key));
		// The old defId keeps the engine XML of its own version; only the new main version carries
		// the renamed node.
		assertTrue(xml(defId, "bpmn").contains("人事备案"));
		assertTrue(xml((String) main.get("id"), "bpmn").contains("人事归档"));
	}

	@Test
	void copySetCategoryAndRemoveWithinTheRule() throws Exception {
		String key = key(), copy = key(), defId = create("admin", key, SETTING);
		// The copy gets the new key and name, its XML's process id is rewritten to the new key,
		// and it gets as many rights rows as the original.
		ok(call("admin", "/bpm/definition/copy", "{\"oldDefId\":\"" + defId + "\",\"newDefKey\":\"" + copy + "\",\"newDefName\":\"复制\"}"));
		String copyId = (String) def(copy).get("id");
		assertEquals("复制", def(copy).get("name"));
		assertTrue(xml(copyId, "def").contains("<process id=\"" + copy + "\""));
		assertEquals(count("SELECT COUNT(*) FROM ibps_bpm_define_rights WHERE DEF_ID_=?", defId), count("SELECT COUNT(*) FROM ibps_bpm_define_rights WHERE DEF_ID_=?", copyId));
		// defIds is repeated once per id, so both definitions get type t1 in one call.
		ok(call("admin", "/bpm/definition/setCategory", null, "typeId", "t1", "defIds", defId, "defIds", copyId));
		assertEquals("t1", def(copy).get("typeId"));
		String own = create("zhangsan", key(), null);
		// zhangsan may remove the definition he created. A request that also names admin's
		// definition is refused as a whole, and the next line shows that his own definition was
		// not removed either.
		assertNotEquals(200, call("zhangsan", "/bpm/definition/remove", null, "defIds", own, "defIds", defId).get("state"));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_define WHERE ID_=?", own));
		ok(call("zhangsan", "/bpm/definition/remove", null, "defIds", own));
		ok(call("admin", "/bpm/definition/remove", null, "defIds", defId, "defIds", copyId));
		// Removal deletes both the definition rows and their XML rows.
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_define WHERE ID_ IN (?,?,?)", defId, copyId, own)
				+ count("SELECT COUNT(*) FROM ibps_bpm_define_xml WHERE ID_ IN (?,?)", defId, copyId));
	}

	/** an engine instance of the definition with its platform row */
	private String start(String defId, String bpmnDefId) {
		String bpmnInstId = runtimeService.startProcessInstanceById(bpmnDefId).getId();
		// The platform row's id is "i" plus the engine instance id, and its status is running.
		jdbc.update("INSERT INTO ibps_bpm_inst (ID_, PROC_DEF_ID_, BPMN_DEF_ID_, STATUS_, BPMN_INST_ID_) VALUES (?,?,?,?,?)", "i" + bpmnInstId, defId, bpmnDefId, "running",
				bpmnInstId);
		return bpmnInstId;
	}

	@Test
	void cleanDataOnlyInTestStatus() throws Exception {
		String key = key(), defId = create("admin", key, null), bpmnDefId = deploy(defId), inst = start(defId, bpmnDefId);
		// In test status, cleanData deletes both the platform instance rows and the engine
		// instance.
		ok(call("admin", "/bpm/definition/cleanData", null, "defId", defId));
		assertEquals(0, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE PROC_DEF_ID_=?", defId));
		assertEquals(0, runtimeService.createProcessInstanceQuery().processInstanceId(inst).count());
		start(defId, bpmnDefId);
		// Switching testStatus to "run" makes cleanData refuse, and the instance started just
		// before stays in both stores.
		ok(call("admin", "/bpm/definition/save", "{\"defId\":\"" + defId + "\",\"testStatus\":\"run\"}"));
		assertNotEquals(200, call("admin", "/bpm/definition/cleanData", null, "defId", defId).get("state"));
		assertEquals(1, count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE PROC_DEF_ID_=?", defId));
		assertEquals(1, runtimeService.createProcessInstanceQuery().processDefinitionId(bpmnDefId).count());
	}

	@Test
	void suspendRefusesStartsAndCascadesToInstances() throws Exception {
		// a is deployed with one running instance; b is deployed with none.
		String a = key(), b = key(), aId = create("admin", a, null), bId = create("admin", b, null), inst = start(aId, deploy(aId));
		deploy(bId);
		// With cascade true, suspending the definition also suspends the engine instance and sets
		// the platform row's status to suspend.
		ok(call("admin", "/bpm/definition/suspend", null, "defId", aId, "cascade", "true"));
		assertEquals("suspend", def(a).get("status"));
		assertTrue(runtimeService.createProcessInstanceQuery().processInstanceId(inst).singleResult().isSuspended());
		assertEquals("suspend", jdbc.queryForObject("SELECT STATUS_ FROM ibps_bpm_inst WHERE BPMN_INST_ID_=?", String.class, inst));
		// Starting a suspended definition answers with the specific state 60330 instead of 200.
		assertEquals(60330, call("admin", "/bpm/instance/start", "{\"parameters\":[{\"key\":\"defId\",\"value\":\"" + aId + "\"}]}").get("state"));
		ok(call("admin", "/bpm/definition/recover", null, "defId", aId, "cascade", "true"));
		assertEquals("deploy", def(a).get("status"));
		assertFalse(runtimeService.createProcessInstanceQuery().processInstanceId(inst).singleResult().isSuspended());
		// The batch endpoints take comma-separated ids; with cascade false the instance stays
		// active while b becomes suspended.
		ok(call("admin", "/bpm/definition/batchSuspend", null, "defIds", aId + "," + bId, "cascade", "false"));
		assertEquals("suspend", def(b).get("status"));
		assertFalse(runtimeService.createProcessInstanceQuery().processInstanceId(inst).singleResult().isSuspended());
		ok(call("admin", "/bpm/definition/batchRecover", null, "defIds", aId + "," + bId, "cascade", "false"));
		assertEquals("deploy", def(a).get("status"));
		assertEquals("deploy", def(b).get("status"));
	}

	private List<String> favorites() {
		// Reads user id '4''s favorites ordered by SN_, the sort number that sortFavorites
		// changes; the test below writes them as wangwu.
		return jdbc.queryForList("SELECT DEF_KEY_ FROM ibps_bpm_favorites WHERE USER_ID_='4' ORDER BY SN_", String.class);
	}

	@Test
	void favoritesSavedSortedAndRemoved() throws Exception {
		String a = key(), b = key(), c = key(), aId = create("admin", a, null), bId = create("admin", b, null), cId = create("admin", c, null);
		ok(call("wangwu", "/bpm/definition/saveFavorites", null, "defIds", aId, "defIds", bId, "defIds", cId));
		assertEquals(List.of(a, b, c), favorites());
		// Without a sort parameter, c moves up one place: a,b,c becomes a,c,b.
		ok(call("wangwu", "/bpm/definition/sortFavorites", null, "defIds", cId));
		assertEquals(List.of(a, c, b), favorites());
		// With sort "down", a moves down one place: a,c,b becomes c,a,b.
		ok(call("wangwu", "/bpm/definition/sortFavorites", null, "sort", "down", "defIds", aId));
		assertEquals(List.of(c, a, b), favorites());
		ok(call("wangwu", "/bpm/definition/removeFavorites", null, "defIds", bId));
		assertEquals(List.of(c, a), favorites());
	}

	private Map<String, Object> importWithClear(MockMultipartFile file) throws Exception {
		return JacksonUtil.toMap(mvc.perform(multipart("/bpm/definition/importBpmWithClear").file(file).param("isClear", "true").header("X-User-Account", "admin"))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	@Test
	void exportedZipImportsBackTheSame() throws Exception {
		String key = key(), defId = create("admin", key, SETTING);
		deploy(defId);
		// Exports the deployed definition as zip bytes and imports them back below as the
		// multipartFile part.
		byte[] zip = mvc.perform(post("/bpm/definition/export").param("ids", defId).header("X-User-Account", "admin")).andReturn().getResponse().getContentAsByteArray();
		MockMultipartFile file = new MockMultipartFile("multipartFile", "defs.zip", "application/zip", zip);
		// A plain import is refused while the key still exists.
		String refused = mvc.perform(multipart("/bpm/definition/importBpm").file(file).header("X-User-Account", "admin")).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8);
		assertNotEquals(200, JacksonUtil.toMap(refused).get("state"));
		// a key that still has an instance is not removed
		ok(call("zhangsan", "/bpm/instance/start", "{\"parameters\":[{\"key\":\"defId\",\"value\":\"" + defId + "\"},{\"key\":\"data\",\"value\":\"{}\"}]}"));
		// Importing with isClear is refused too while the key has a started instance, and the
		// original definition stays the main one.
		assertNotEquals(200, importWithClear(file).get("state"));
		assertEquals(defId, def(key).get("id"));
		// Once the key's instance data is cleared, the import replaces the definition with a new
		// id, and the old id no longer resolves.
		ok(call("admin", "/bpm/data/clearDataByDefKey", null, "defKey", key));
		ok(importWithClear(file));
		Map<String, Object> imported = def(key);
		assertNotEquals(defId, imported.get("id"));
		assertNull(call("admin", "/bpm/definition/get", null, "defId", defId).get("data"));
		assertEquals("请假" + key, imported.get("name"));
		assertEquals("deploy", imported.get("status"));
		// The imported definition keeps the name, deployed status, XML and settings that were
		// exported.
		assertEquals(XML, xml((String) imported.get("id"), "def"));
		assertEquals(SETTING, jdbc.queryForObject("SELECT DEF_SETTING_ FROM ibps_bpm_define_xml WHERE ID_=?", String.class, imported.get("id")));
	}

	@Test
	void queryByFormKeyAndPrintTemplateUse() throws Exception {
		// a's settings list one print template, "tpl-" plus a's key; b has no settings.
		String a = key(), b = key(), aId = create("admin", a, SETTING.replace("\"printTemplates\": []", "\"printTemplates\": [\"tpl-" + a + "\"]"));
		create("admin", b, null);
		Map<String, Object> page = (Map<String, Object>) ok(call("admin", "/bpm/definition/queryByFormKey",
				"{\"parameters\":[{\"key\":\"formKey\",\"value\":\"leaveForm\"},{\"key\":\"DEF_KEY_:in\",\"value\":\"" + a + "," + b + "\"}]}"));
		assertEquals(List.of(aId), ((List<Map<String, Object>>) page.get("dataResult")).stream().map(d -> d.get("id")).collect(Collectors.toList()));
		// Calling queryByFormKey with no parameters answers with the specific state 60322.
		assertEquals(60322, call("admin", "/bpm/definition/queryByFormKey", "{\"parameters\":[]}").get("state"));
		// The answer is true when any of the given ids is a template in use. "UserTask1" is a node
		// id, not a template, so the second call is false.
		assertEquals(true, ok(call("admin", "/bpm/definition/checkPrintTempalteUsed", null, "ids", "none", "ids", "tpl-" + a)));
		assertEquals(false, ok(call("admin", "/bpm/definition/checkPrintTempalteUsed", null, "ids", "tpl-none", "ids", "UserTask1")));
	}
}
