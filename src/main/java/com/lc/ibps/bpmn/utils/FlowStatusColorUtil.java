package com.lc.ibps.bpmn.utils;

import java.util.List;

import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;

public class FlowStatusColorUtil {
	public static List<BpmProcessStatusColor> getProcessStatusColorList() {
		throw new UnsupportedOperationException("process status colours");
	}
}
