/*
 * Parses the nodeUsers JSON into a map from node id to chosen executors. It accepts either an
 * object keyed by node id or an array of entries with nodeId and executors. Blank input gives an
 * empty map, and unparseable JSON raises IllegalArgumentException.
 */
package com.lc.ibps.bpmn.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

public class BpmIdentityUtil {
	/**
	 * A reusable type token, so convertValue builds BpmIdentity objects rather than plain maps.
	 */
	private static final TypeReference<List<BpmIdentity>> LIST = new TypeReference<List<BpmIdentity>>() {};

	// node id -> chosen executors, from the nodeUsers JSON: {"UserTask1": [{"type": "user", "id": "2,3"}]}
	// or [{"nodeId": "UserTask1", "executors": [...]}]; types as in a node's user rules
	public static Map<String, List<BpmIdentity>> getBpmIdentity(String json) {
		Map<String, List<BpmIdentity>> map = new HashMap<>();
		if (StringUtil.isBlank(json)) {
			return map;
		}
		ObjectMapper mapper = com.lc.ibps.base.core.util.JacksonUtil.getMapper();
		try {
			JsonNode root = mapper.readTree(json);
			if (root.isArray()) {
				for (JsonNode n : root) {
					// A repeated nodeId overwrites the earlier entry.
					map.put(n.path("nodeId").asText(), mapper.convertValue(n.path("executors"), LIST));
				}
			} else {
				root.fields().forEachRemaining(e -> map.put(e.getKey(), mapper.convertValue(e.getValue(), LIST)));
			}
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException("nodeUsers is not valid JSON: " + e.getMessage(), e);
		}
		// Drops nodes whose list is null or empty, so every key left has at least one executor.
		map.values().removeIf(l -> l == null || l.isEmpty());
		return map;
	}
}
