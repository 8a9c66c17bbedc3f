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
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;

/**
 * Ends instances by hand (all or none): every task is checked (exists, not suspended, not locked by another user, the
 * user may handle it and its node has the endProcess button), then each instance ends with status manualend: its open
 * approvals close with that status and the reason, the engine instance is deleted, its records move to history.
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

	@Override
	public void endProcessByTaskIds(String taskIds, String messageType, String reason, String userId) {
		new TransactionTemplate(transactionManager).executeWithoutResult(s -> {
			Map<String, BpmTaskPo> insts = new LinkedHashMap<>();
			for (String id : StringUtil.split(taskIds, ",")) {
				BpmTaskPo task = check(id.trim(), userId);
				insts.putIfAbsent(task.getProcInstId(), task);
			}
			insts.values().forEach(t -> end(t, reason, userId));
		});
	}

	private BpmTaskPo check(String taskId, String userId) {
		BpmTaskPo task = bpmTask.getForAction(taskId, userId);
		BpmPermissionUtil.validatePermission(taskId, "endProcess", userId);
		return task;
	}

	private void end(BpmTaskPo task, String reason, String userId) {
		String id = task.getProcInstId(), status = ProcInstStatus.STATUS_MANUAL_END.getKey();
		User user = ContextUtil.getCurrentUser();
		Date now = new Date();
		jdbcTemplate.update("UPDATE ibps_bpm_approval SET AUDITOR_=?, AUDITOR_NAME_=?, OPINION_=?, STATUS_=?, COMPLETE_TIME_=? WHERE PROC_INST_ID_=? AND COMPLETE_TIME_ IS NULL",
				userId, user == null ? null : user.getFullname(), reason, status, now, id);
		jdbcTemplate.update("UPDATE ibps_bpm_exec SET STATUS_=?, END_TIME_=? WHERE PROC_INST_ID_=? AND END_TIME_ IS NULL", status, now, id);
		jdbcTemplate.update("UPDATE ibps_bpm_task_sign SET IS_ACTIVE_='N' WHERE INST_ID_=?", id);
		runtimeService.deleteProcessInstance(task.getBpmnInstId(), StringUtil.isEmpty(reason) ? status : reason);
		bpmInst.toHistory(id, status, null);
	}
}
