package com.lc.ibps.bpmn.helper;

import java.util.List;

import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

/**
 * Left empty, this accepts any list, including an empty or null one.
 */
public class BpmInstBuilder {
	// nothing to add: the rows carry their display data (subject, definition name, status) from the start on
	public static void build(List<BpmInstPo> list) {
	}
}
