package com.lc.ibps.bpmn.service.impl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;

/** Node statuses of an instance for its diagram. */
@Service
public class BpmProcStatusServiceImpl implements BpmProcStatusService {
	@Resource
	private BpmApprovalRepository bpmApprovalRepository;
	@Resource
	@Lazy
	private BpmInstRepository bpmInstRepository;
	@Resource
	@Lazy
	private HistoryService historyService;

	// a node the engine passed is done and one it is in is pending; a task node takes the status of its last completed approval,
	// pending while one of its approvals is open
	@Override
	public Map<String, FlowImageStyle> getProcInstStatus(String instId) {
		// Node id to status. Later puts overwrite earlier ones.
		Map<String, String> status = new HashMap<>();
		BpmInstPo inst = bpmInstRepository.getWithHistory(instId);
		// A draft has no engine instance, so only its approvals are shown.
		if (inst != null && inst.getBpmnInstId() != null) {
			// Ascending start time, so a node visited several times ends with the state of its
			// latest visit.
			for (HistoricActivityInstance a : historyService.createHistoricActivityInstanceQuery().processInstanceId(inst.getBpmnInstId())
					.orderByHistoricActivityInstanceStartTime().asc().list()) {
				status.put(a.getActivityId(), a.getEndTime() == null ? NodeStatus.PENDING.getKey() : FlowStatusColorUtil.DONE);
			}
		}
		// completed ones by completion, open ones last
		bpmApprovalRepository.findByInst(instId).stream().sorted(Comparator.comparing(BpmApprovalPo::getCompleteTime, Comparator.nullsLast(Comparator.naturalOrder())))
				.forEach(a -> status.put(a.getNodeId(), a.getCompleteTime() == null ? NodeStatus.PENDING.getKey() : a.getStatus()));
		Map<String, FlowImageStyle> styles = new HashMap<>();
		// A pending node is drawn with width 3, any other with width 2.
		status.forEach((node, s) -> styles.put(node, new FlowImageStyle(FlowStatusColorUtil.getColor(s), NodeStatus.PENDING.getKey().equals(s) ? 3 : 2)));
		return styles;
	}
}
