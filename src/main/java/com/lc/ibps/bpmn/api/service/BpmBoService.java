/*
 * Loads the business data object of a process, either by a running instance or by definition id.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

public interface BpmBoService {
	DataObjectModel getDataObjectModelByInst(IBpmProcInst inst);
	DataObjectModel getDataObjectModelByDefId(String defId);
}
