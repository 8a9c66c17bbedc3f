/*
 * Service contract for process definitions. It clears a definition's data and suspends or recovers
 * one definition, or a batch passed as one id string, with a cascade flag and a reason. It also
 * looks definitions up by id or key, with an optional cache flag, and lists their variable
 * definitions globally or per node.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import java.util.List;

public interface BpmDefineService {
	void cleanData(String defId);
	void suspendProcDefById(String defId, Boolean cascade, String reason);
	void recoverProcDefById(String defId, Boolean cascade, String reason);
	void batchSuspendProcDefById(String defIds, Boolean cascade, String reason);
	void batchRecoverProcDefById(String defIds, Boolean cascade, String reason);
	IBpmDefine getBpmDefinitionByDefId(String defId);
	IBpmDefine getBpmDefinitionByDefKey(String defKey);
	IBpmDefine getBpmDefinitionByDefKey(String defKey, boolean cached);
	List<IBpmVariableDefine> getVariableDefs(String defId);
	List<IBpmVariableDefine> getVariableDefs(String defId, String nodeId);
}
