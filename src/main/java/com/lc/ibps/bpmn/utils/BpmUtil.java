package com.lc.ibps.bpmn.utils;

import com.lc.ibps.bpmn.api.model.node.IExtForm;

public class BpmUtil {
	public static IExtForm getParentGlobalForm(String procInstId) {
		throw new UnsupportedOperationException("global form of the parent instance");
	}

	public static void validationBetweenParallelOrInclusiveGateway(String taskId) {
		throw new UnsupportedOperationException("check that the task is not between parallel/inclusive gateways");
	}
}
