package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** The example definition deployed under a key of its own, and instance requests on it */
abstract class BpmInstTestBase extends BpmDefinitionTestBase {
	protected String key, defId;

	/** the example with its settings (changed by the given replacements: old, new, ...; $KEY = its key) saved and deployed as a user does */
	String deploy(String... replace) throws Exception {
		String setting = SETTING;
		key = key();
		// Replacements come in old/new pairs and are applied in order, each to the result of the
		// one before. An odd count throws on the last pair. $KEY is filled in only in the new
		// text.
		for (int i = 0; i < replace.length; i += 2) {
			setting = setting.replace(replace[i], replace[i + 1].replace("$KEY", key));
		}
		defId = create("admin", key, setting);
		ok(call("admin", "/bpm/definition/deploy", null, "defId", defId));
		return defId;
	}

	/** an APIRequest with the given parameters (key, value, ...) */
	static String req(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// Keys go in as they are, while values pass through quote(). A null value becomes JSON
			// null, not the string "null".
			sb.append(sb.length() == 0 ? "" : ",").append("{\"key\":\"").append(kv[i]).append("\",\"value\":").append(quote(kv[i + 1])).append("}");
		}
		return "{\"parameters\":[" + sb + "]}";
	}

	/**
	 * Backslashes must be escaped before quotes; the other way round, the backslash added for a
	 * quote would be doubled. Example: a"b becomes "a\"b".
	 */
	static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** starts the example as zhangsan with the given business data; the result's variables */
	@SuppressWarnings("unchecked")
	Map<String, Object> start(String data, String... more) throws Exception {
		// defId and data always come first; the extra pairs follow unchanged.
		String[] kv = new String[more.length + 4];
		kv[0] = "defId";
		kv[1] = defId;
		kv[2] = "data";
		kv[3] = data;
		System.arraycopy(more, 0, kv, 4, more.length);
		Map<String, Object> result = call("zhangsan", "/bpm/instance/start", req(kv));
		ok(result);
		return (Map<String, Object>) result.get("variables");
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, about ten seconds in all. The final check also
		// counts a success that arrives after the last sleep.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean(), "not done in time");
	}
}
