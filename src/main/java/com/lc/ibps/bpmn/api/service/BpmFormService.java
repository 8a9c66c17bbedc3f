/*
 * Service contract for process forms. It fills form options on a start command or on a task-finish
 * command. It resolves the form model for a definition or for a node of an instance. It assembles
 * form information, opinions and history for a user, or writes instance form data into a given
 * attributes map.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import java.util.Map;

public interface BpmFormService {
	void setFormOptions(IbpsProcInstCmd cmd, String defId);
	void setFormOptions(IbpsTaskFinishCmd cmd, String defId, String nodeId, IBpmProcInst inst);
	IFormModel getByDefId(String defId, String instId);
	IFormModel getByDefId(String defId, String nodeId, IBpmProcInst inst);
	Map<String, Object> instFormInfoByInstId(String instId, String userId);
	Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId);
	Map<String, Object> getFormOpinion(String defId, String instId, String userId);
	void getFormInstData(String defId, String instId, String userId, String formData, Map<String, Object> attributes);
}
