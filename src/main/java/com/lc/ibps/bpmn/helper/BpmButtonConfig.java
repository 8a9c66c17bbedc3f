/*
 * Reads per-node-type button lists and one global alias order from a single JSON resource, which
 * is parsed once and cached, and builds Button lists from them.
 */
package com.lc.ibps.bpmn.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.node.Button;

// buttons of each node type from bpm/buttons.json
public class BpmButtonConfig {
	private static JsonNode config;

	/**
	 * Synchronized so that concurrent first calls parse the resource only once; a read failure is
	 * rethrown unchecked and leaves the cache empty, so a later call tries again.
	 */
	private static synchronized JsonNode config() {
		if (config == null) {
			try (InputStream in = BpmButtonConfig.class.getResourceAsStream("/bpm/buttons.json")) {
				config = JacksonUtil.getMapper().readTree(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return config;
	}

	public static List<Button> getButtons(NodeType nodeType) { return getButtons(nodeType, false); }

	// isInit: only the buttons a new node starts with; unknown types have none
	public static List<Button> getButtons(NodeType nodeType, boolean isInit) {
		List<Button> list = new ArrayList<Button>();
		if (nodeType != null) {
			for (JsonNode b : config().path(nodeType.getKey())) {
				// An entry with no init flag reads as false, so it is left out of initial lists.
				if (!isInit || b.path("init").asBoolean()) {
					list.add(new Button(b.path("name").asText(), b.path("alias").asText()));
				}
			}
		}
		return list;
	}

	// the forced order; aliases it doesn't name go last, in their order
	public static List<Button> handleSort(List<Button> buttons, NodeType nodeType) {
		List<String> order = new ArrayList<String>();
		config().path("order").forEach(a -> order.add(a.asText()));
		List<Button> sorted = new ArrayList<Button>(buttons);
		// The sort is stable: with order [save, agree], the buttons x, agree, save come out as
		// save, agree, x.
		sorted.sort(Comparator.comparingInt(b -> order.contains(b.getAlias()) ? order.indexOf(b.getAlias()) : order.size()));
		return sorted;
	}
}
