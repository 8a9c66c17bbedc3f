package com.lc.ibps.bpmn.helper;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;

public class BpmDefineDataBuilder {
	public static String build(String defId, IBpmProcDefine<IBpmProcExtendDefine> procDefine) {
		throw new UnsupportedOperationException("definition settings JSON");
	}

	public static String buildFormVars(IBpmProcDefine<IBpmProcExtendDefine> procDefine) {
		throw new UnsupportedOperationException("form variables of a definition");
	}
}
