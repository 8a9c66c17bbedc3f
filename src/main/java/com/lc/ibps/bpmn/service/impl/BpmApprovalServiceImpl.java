package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;

/** Approval history of instances: rows the listener keeps in ibps_bpm_approval(_his), and the engine's history for sub-instances outside the platform. */
@Service
public class BpmApprovalServiceImpl implements BpmApprovalService {
	// status of the first node's tasks completed at the start (skipFirstNode)
	public static final String SKIP = "skip";
	@Resource
	private BpmApprovalRepository bpmApprovalRepository;
	@Resource
	@Lazy
	private BpmInstRepository bpmInstRepository;
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private HistoryService historyService;

	// opinions of a node with hideOpinion are shown to their auditor only
	@Override
	public List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId) {
		// batched fills in missing batches first, so rounds of sign nodes in the result carry a
		// batch even when none was stored.
		List<BpmApprovalPo> list = batched(bpmApprovalRepository.findByInst(instId));
		Set<String> first = new HashSet<>();
		// The start nodes come from the first approval's definition only. An empty history skips
		// the lookup.
		if (!list.isEmpty()) {
			bpmDefineReader.findStartNode(list.get(0).getProcDefId()).forEach(n -> first.add(n.getNodeId()));
		}
		List<IBpmTaskApproval> result = new ArrayList<>();
		for (BpmApprovalPo a : list) {
			// A skip row is dropped only on a first node; skip rows of other nodes stay.
			if (SKIP.equals(a.getStatus()) && first.contains(a.getNodeId())) {
				continue;
			}
			if (isOpinionHidden(a.getProcDefId(), a.getNodeId(), a.getAuditor(), userId)) {
				// The row is changed in memory only; nothing is written back here.
				a.setOpinion(null);
			}
			result.add(a);
		}
		return result;
	}

	@Override
	public boolean isOpinionHidden(String defId, String nodeId, Object auditor, String userId) {
		IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
		// A null userId matches only a null auditor, so it hides such opinions from nearly every
		// row.
		return node != null && node.getLocalProperties() != null && node.getLocalProperties().isHideOpinion() && !Objects.equals(userId, auditor);
	}

	// auditor names from the org service; without withSkip, skipped approvals are left out
	@Override
	public List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean withSkip) {
		Map<String, String> names = new HashMap<>();
		List<IBpmTaskApproval> result = new ArrayList<>();
		for (IBpmTaskApproval approval : approvals) {
			// The cast requires every element to be a BpmApprovalPo.
			BpmApprovalPo a = (BpmApprovalPo) approval;
			if (!withSkip && SKIP.equals(a.getStatus())) {
				continue;
			}
			if (StringUtil.isNotEmpty(a.getAuditor())) {
				// Names are looked up once per auditor within a call, e.g. ten rows by two
				// auditors make two lookups.
				a.setAuditorName(names.computeIfAbsent(a.getAuditor(), PartyUtil::getUserName));
			}
			result.add(a);
		}
		return result;
	}

	// a round of a sign node: the approvals of its batch (a batch worked out as flowHistory does, for approvals without one)
	@Override
	public List<IBpmTaskApproval> findSignApprovalHis(String batch) {
		// The batch is first tried as an approval id, since a round with no stored batch takes its
		// first approval's id.
		BpmApprovalPo first = bpmApprovalRepository.get(batch);
		// For such an id the whole instance is re-batched to find its round; otherwise only rows
		// stored with that batch are read.
		List<BpmApprovalPo> list = first == null ? bpmApprovalRepository.findByBatch(batch) : batched(bpmApprovalRepository.findByInst(first.getProcInstId()));
		List<IBpmTaskApproval> result = new ArrayList<>();
		// Only the rows of this batch are kept, dropping the other rounds of the instance.
		list.stream().filter(a -> batch.equals(a.getBatch())).forEach(result::add);
		return result;
	}

	// successive approvals of one sign node form a round; the batch is the stored one, else the id of the round's first approval
	private List<BpmApprovalPo> batched(List<BpmApprovalPo> list) {
		// The opening approval of the current round, null between rounds.
		BpmApprovalPo first = null;
		for (BpmApprovalPo a : list) {
			IBpmNodeDefine node = bpmDefineReader.getNode(a.getProcDefId(), a.getNodeId());
			// Any other or unknown node ends the round, so two rounds of one sign node with
			// another node between them get separate batches.
			if (node == null || node.getType() != NodeType.SIGNTASK) {
				first = null;
				continue;
			}
			// A different sign node right after starts a new round too.
			if (first == null || !first.getNodeId().equals(a.getNodeId())) {
				first = a;
			}
			if (StringUtil.isEmpty(a.getBatch())) {
				// E.g. approvals A, B, C of sign node S without batches: A gets its own id, B and
				// C copy it. A row with a stored batch keeps it.
				a.setBatch(a == first ? a.getId() : first.getBatch());
			}
		}
		// The rows are changed in place; the same list is returned.
		return list;
	}

	// one list per sub-instance the call activity started: its platform approvals, else its engine tasks
	@Override
	public List<List<IBpmTaskApproval>> findCallSubApprovalHis(String instId, String nodeId) {
		List<List<IBpmTaskApproval>> result = new ArrayList<>();
		BpmInstPo inst = bpmInstRepository.getWithHistory(instId);
		// Without an engine instance no call activity has run, so the result is empty.
		if (inst == null || inst.getBpmnInstId() == null) {
			return result;
		}
		// Ordered by start time, one list per entry into the node, in the order the sub-instances
		// were started.
		for (HistoricActivityInstance call : historyService.createHistoricActivityInstanceQuery().processInstanceId(inst.getBpmnInstId()).activityId(nodeId)
				.orderByHistoricActivityInstanceStartTime().asc().list()) {
			String sub = call.getCalledProcessInstanceId();
			// An activity row without a called instance gives no list.
			if (sub == null) {
				continue;
			}
			BpmInstPo subInst = bpmInstRepository.getByBpmnInstId(sub);
			// With a null userId, opinions of hideOpinion nodes are cleared unless the auditor is
			// null too.
			List<IBpmTaskApproval> list = subInst != null ? findApprovalHisIgnoreFirstSkip(subInst.getId(), null) : new ArrayList<>();
			// A sub-instance unknown to the platform: each engine history task becomes an approval
			// whose id is the task id.
			if (subInst == null) {
				for (HistoricTaskInstance t : historyService.createHistoricTaskInstanceQuery().processInstanceId(sub).orderByHistoricTaskInstanceStartTime().asc().list()) {
					BpmApprovalPo a = new BpmApprovalPo();
					a.setId(t.getId());
					a.setTaskId(t.getId());
					a.setNodeId(t.getTaskDefinitionKey());
					a.setNodeName(t.getName());
					a.setAuditor(t.getAssignee());
					// a task the engine deleted (its instance ended) was not agreed
					a.setStatus(t.getEndTime() == null ? NodeStatus.PENDING.getKey() : TaskEntity.DELETE_REASON_COMPLETED.equals(t.getDeleteReason())
							? NodeStatus.AGREE.getKey() : ProcInstStatus.STATUS_MANUAL_END.getKey());
					a.setCreateTime(t.getStartTime());
					a.setCompleteTime(t.getEndTime());
					list.add(a);
				}
			}
			// Skip rows are kept here; those of first nodes are already gone.
			result.add(setAuditorInfo(list, true));
		}
		return result;
	}

	// data: the node's approvals with their qualified executors
	@Override
	public Map<String, Object> getNodeApprovalMap(String instId, String nodeId) {
		Map<String, Object> map = new HashMap<>();
		// An empty instId gives an empty list without a query.
		map.put("data", StringUtil.isEmpty(instId) ? new ArrayList<>() : new ArrayList<IBpmTaskApproval>(bpmApprovalRepository.findByInstNode(instId, nodeId)));
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> setApprovalerName(Map<String, Object> approvalMap) {
		// Requires "data" to hold BpmApprovalPo rows, as getNodeApprovalMap puts them. The list is
		// replaced by a new one.
		approvalMap.put("data", setAuditorInfo((List<IBpmTaskApproval>) approvalMap.get("data"), true));
		return approvalMap;
	}
}
