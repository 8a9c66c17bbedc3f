package com.lc.ibps.bpmn.service.impl;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.RuntimeService;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;

/**
 * Ends instances by hand (all or none): every task is checked (exists, not suspended, not locked by another user, the
 * user may handle it and its node has the endProcess button), then each instance ends with status manualend (a sub-process's
 * task: its top instance), with the sub-processes it started: the engine instance is deleted, open approvals close with that
 * status and the reason, the records move to history.
 * No message server is at hand: messageType is not used.
 */
@Service
public class BpmTaskManagerServiceImpl implements BpmTaskManagerService {
	@Resource
	private BpmTask bpmTask;
	@Resource
	private BpmInst bpmInst;
	@Resource
	@Lazy
	private RuntimeService runtimeService;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private PlatformTransactionManager transactionManager;
	@Resource
	private BpmInstRepository bpmInstRepository;

	@Override
	public void endProcessByTaskIds(String taskIds, String messageType, String reason, String userId) {
		// One transaction for all tasks: a failed check or delete on any of them rolls back every
		// instance, so ends are all or none.
		new TransactionTemplate(transactionManager).executeWithoutResult(s -> {
			// Keyed by top instance id, so several tasks of one instance or of its sub-processes
			// end it once; insertion order is kept.
			Map<String, IBpmProcInst> insts = new LinkedHashMap<>();
			for (String id : StringUtil.split(taskIds, ",")) {
				// Every task is checked inside this loop, before any instance is deleted below.
				BpmTaskPo task = check(id.trim(), userId);
				IBpmProcInst top = bpmInstRepository.getTopBpmProcInst(bpmInstRepository.get(task.getProcInstId()));
				insts.putIfAbsent(top.getId(), top);
			}
			insts.values().forEach(t -> {
				// The engine's delete reason is the given reason, or the manualend key when the
				// reason is empty.
				runtimeService.deleteProcessInstance(t.getBpmnInstId(), StringUtil.isEmpty(reason) ? ProcInstStatus.STATUS_MANUAL_END.getKey() : reason);
				end(t.getId(), reason, userId);
			});
		});
	}

	private BpmTaskPo check(String taskId, String userId) {
		BpmTaskPo task = bpmTask.getForAction(taskId, userId);
		BpmPermissionUtil.validatePermission(taskId, "endProcess", userId);
		return task;
	}

	// the instance and the sub-processes its call activities started (the engine deletes those with it)
	private void end(String id, String reason, String userId) {
		// Depth first: sub-processes are closed and moved to history before their parent.
		bpmInstRepository.findSubs(id).forEach(s -> end((String) s.get("ID_"), reason, userId));
		String status = ProcInstStatus.STATUS_MANUAL_END.getKey();
		User user = ContextUtil.getCurrentUser();
		Date now = new Date();
		// Only approvals still open (no complete time) are closed; the auditor name is null when
		// no user is in context.
		jdbcTemplate.update("UPDATE ibps_bpm_approval SET AUDITOR_=?, AUDITOR_NAME_=?, OPINION_=?, STATUS_=?, COMPLETE_TIME_=? WHERE PROC_INST_ID_=? AND COMPLETE_TIME_ IS NULL",
				userId, user == null ? null : user.getFullname(), reason, status, now, id);
		jdbcTemplate.update("UPDATE ibps_bpm_exec SET STATUS_=?, END_TIME_=? WHERE PROC_INST_ID_=? AND END_TIME_ IS NULL", status, now, id);
		// Deactivates all votes of the instance, whatever the node.
		jdbcTemplate.update("UPDATE ibps_bpm_task_sign SET IS_ACTIVE_='N' WHERE INST_ID_=?", id);
		bpmInst.toHistory(id, status, null);
	}
}
