package com.lc.ibps.bpmn.helper;

import java.util.List;

import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.node.Button;

public class BpmButtonConfig {
	public static List<Button> getButtons(NodeType nodeType) { return getButtons(nodeType, false); }

	public static List<Button> getButtons(NodeType nodeType, boolean isInit) {
		throw new UnsupportedOperationException("button configuration of a node type");
	}

	public static List<Button> handleSort(List<Button> buttons, NodeType nodeType) {
		throw new UnsupportedOperationException("forced button order of a node type");
	}
}
