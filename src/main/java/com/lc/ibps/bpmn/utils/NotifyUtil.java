/*
 * Loads bpm/message-types.json from the classpath once, caches its compact JSON text and returns
 * it. Being synchronized, concurrent first calls read the file only once. On an IO failure the
 * cache stays null, so a later call tries again.
 */
package com.lc.ibps.bpmn.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.lc.ibps.base.core.util.JacksonUtil;

public class NotifyUtil {
	private static String messageTypes;

	// the message types of bpm/message-types.json as a JSON list [{key, name, enabled}]
	public static synchronized String buildMessageTypeListString() {
		if (messageTypes == null) {
			try (InputStream in = NotifyUtil.class.getResourceAsStream("/bpm/message-types.json")) {
				messageTypes = JacksonUtil.getMapper().readTree(in).toString();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return messageTypes;
	}
}
