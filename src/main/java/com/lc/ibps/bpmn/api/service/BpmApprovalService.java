/*
 * Service contract for approval history. It looks history up per instance and user, per
 * countersign batch, per called sub-process node, and per node as a map. It also fills in auditor
 * and approver names and decides whether a user may see a node's opinions.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import java.util.List;
import java.util.Map;

public interface BpmApprovalService {
	List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId);
	List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean withSkip);
	// opinions of a node with hideOpinion are shown to their auditor only
	boolean isOpinionHidden(String defId, String nodeId, Object auditor, String userId);
	List<IBpmTaskApproval> findSignApprovalHis(String batch);
	List<List<IBpmTaskApproval>> findCallSubApprovalHis(String instId, String nodeId);
	Map<String, Object> getNodeApprovalMap(String instId, String nodeId);
	Map<String, Object> setApprovalerName(Map<String, Object> approvalMap);
}
