package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import java.util.List;
import java.util.Map;

public interface BpmApprovalService {
	List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId);
	List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean withSkip);
	List<IBpmTaskApproval> findSignApprovalHis(String batch);
	List<List<IBpmTaskApproval>> findCallSubApprovalHis(String instId, String nodeId);
	Map<String, Object> getNodeApprovalMap(String instId, String nodeId);
	Map<String, Object> setApprovalerName(Map<String, Object> approvalMap);
}
