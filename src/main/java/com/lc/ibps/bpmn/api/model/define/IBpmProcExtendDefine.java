/*
 * Process-wide extension settings: the global form, the extended attributes and the bound business
 * object definition.
 */
package com.lc.ibps.bpmn.api.model.define;

import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;

public interface IBpmProcExtendDefine {
	IExtForm getGlobalForm();
	BpmDefineAttributes getExtendAttributes();
	ProcBoDefine getBoDefine();
}
