package com.lc.ibps.bpmn.utils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

public class BpmUtil {
	// the global form of the nearest parent instance that has one; null when none
	public static IExtForm getParentGlobalForm(String procInstId) {
		BpmInstPo inst = inst(procInstId);
		// The walk starts at the parent, so the instance's own global form is never returned. It
		// stops at a missing parent or at one with no parent id.
		while (inst != null && StringUtil.isNotEmpty(inst.getParentInstId()) && (inst = inst(inst.getParentInstId())) != null) {
			IExtForm form = AppUtil.getBean(IBpmDefineReader.class).getBpmProcDefine(inst.getProcDefId()).getBpmProcExtendDefine().getGlobalForm();
			if (form != null) {
				return form;
			}
		}
		return null;
	}

	private static BpmInstPo inst(String id) {
		return AppUtil.getBean(BpmInstRepository.class).getWithHistory(id);
	}

	// refuses a task in a branch of a parallel or inclusive gateway (a gateway opens before it and closes after it)
	public static void validationBetweenParallelOrInclusiveGateway(String taskId) {
		BpmTaskPo task = AppUtil.getBean(BpmTaskRepository.class).get(taskId);
		// A missing task passes. Both directions must find an unmatched gateway, so a task that
		// only follows a join or only precedes a fork passes.
		if (task != null && BpmExecUtil.hasAndOrGateway(task.getProcInstId(), task.getNodeId(), "pre")
				&& BpmExecUtil.hasAndOrGateway(task.getProcInstId(), task.getNodeId(), "after")) {
			// The message says a task in a parallel or inclusive gateway branch cannot be rejected
			// to the starter.
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "并行或包容网关分支中的任务不能驳回发起人");
		}
	}
}
