package com.lc.ibps.bpmn.utils;

import java.util.List;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;

public class BpmExecUtil {
	public static List<IBpmNodeDefine> getHistoryListBpmNodeDefine(BpmExecPo exec, String defId, String nodeId, String direction) {
		throw new UnsupportedOperationException("passed nodes from the execution trail");
	}

	public static boolean hasAndOrGateway(String procInstId, String nodeId, String direction) {
		throw new UnsupportedOperationException("parallel/inclusive gateway check on the execution trail");
	}
}
