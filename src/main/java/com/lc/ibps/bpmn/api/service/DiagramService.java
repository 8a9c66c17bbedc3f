/*
 * Gives a definition's diagram layout, either by definition id or for a task and a user.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

public interface DiagramService {
	BpmDefLayout getLayoutByDefId(String defId);
	BpmDefLayout getLayoutByDefId(BpmTaskPo task, String userId);
}
