/*
 * Shared setup for definition tests. It reads the example XML and settings once, hands out unique
 * keys, saves definitions through create, reads the main definition by key through def, and
 * asserts success through ok. After each test it deletes every engine deployment.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.activiti.engine.RepositoryService;
import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.base.core.util.JacksonUtil;

/** Definitions of the example (docs/example) under keys of their own; engine deployments are dropped after each test */
abstract class BpmDefinitionTestBase extends AppTestBase {
	/**
	 * Paths are relative to the working directory; a read failure is rethrown unchecked, so the
	 * class fails to initialise.
	 */
	static final String XML = read("docs/example/leave.bpmn"), SETTING = read("docs/example/leave-setting.json");
	private static final AtomicInteger SEQ = new AtomicInteger();
	@Autowired
	protected RepositoryService repositoryService;
	/**
	 * The XML that create sends; a subclass can assign a different one before calling create.
	 */
	protected String xml = XML;

	static String read(String path) {
		try {
			return Files.readString(Path.of(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@AfterEach
	void dropDeployments() {
		// Passing true cascades, so each deployment's instances and history go with it; leftovers
		// would otherwise raise engine version counts in later tests.
		repositoryService.createDeploymentQuery().list().forEach(d -> repositoryService.deleteDeployment(d.getId(), true));
	}

	static String key() {
		// The counter keeps keys distinct within one run, and the nanoTime suffix (0 to 99999)
		// helps separate runs against the same database; for example, the 7th call could give
		// def7_41235.
		return "def" + SEQ.incrementAndGet() + "_" + System.nanoTime() % 100000;
	}

	/** saves the example (xml) as a draft under key (with settings unless null) and returns its defId */
	String create(String account, String key, String setting) throws Exception {
		ok(call(account, "/bpm/definition/save", JacksonUtil.toJsonString(Map.of("defKey", key, "name", "请假" + key, "defXml", xml))));
		// The new id is looked up by key rather than taken from the save answer.
		String defId = (String) def(key).get("id");
		if (setting != null) {
			ok(call(account, "/bpm/definition/setting/saveSetting", null, "defId", defId, "data", setting));
		}
		return defId;
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> def(String key) throws Exception {
		return (Map<String, Object>) call("admin", "/bpm/definition/getByDefKey", null, "defKey", key).get("data");
	}

	static Object ok(Map<String, Object> result) {
		// Passing the whole result as the message shows the failing answer in the assertion error.
		assertEquals(200, result.get("state"), String.valueOf(result));
		return result.get("data");
	}
}
