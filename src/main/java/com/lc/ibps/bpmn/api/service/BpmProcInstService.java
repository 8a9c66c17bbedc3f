/*
 * Service contract for process instances. It saves drafts and starts instances, synchronously,
 * asynchronously or as a list. It reads an instance by its own id or by its engine id. It suspends
 * and recovers instances by engine id, one at a time or as a batch.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import java.util.List;

public interface BpmProcInstService {
	IBpmProcInst saveDraft(ProcInstCmd cmd);
	void saveDraftAsync(ProcInstCmd cmd);
	IBpmProcInst startProcInst(ProcInstCmd cmd);
	void startProcInst(List<ProcInstCmd> cmds);
	void startProcInstAsync(ProcInstCmd cmd);
	IBpmProcInst getProcInst(String instId);
	IBpmProcInst getProcInstByBpmnInst(String bpmnInstId);
	void suspendProcInst(String bpmnInstId);
	void recoverProcInst(String bpmnInstId);
	void batchSuspendProcInst(String ids);
	void batchRecoverProcInst(String ids);
}
