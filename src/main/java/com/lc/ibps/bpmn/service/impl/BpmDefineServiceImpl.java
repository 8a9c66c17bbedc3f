/*
 * Manages process definitions across the platform tables and the Activiti engine: clearing test
 * data, suspending and resuming, and reading definition rows and variable definitions. Every
 * public method runs in one transaction. cleanData and the suspend and resume methods first load
 * the definition row through load, which throws when the id is unknown. Suspending or resuming
 * changes the engine definition only when its state differs. With cascade it also rewrites the
 * states of instances and tasks, and then it records the new status, reason, user and time on the
 * definition row.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmDataService;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.domain.BpmDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.cloud.entity.APIResult;

@Service
@Transactional
public class BpmDefineServiceImpl implements BpmDefineService {
	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private IBpmDataService bpmDataService;
	@Resource
	@Lazy
	private RepositoryService repositoryService;
	@Resource
	@Lazy
	private RuntimeService runtimeService;
	@Resource
	@Lazy
	private HistoryService historyService;
	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * Returns the definition row or throws the not-found state, so callers never get null.
	 */
	private BpmDefinePo load(String defId) {
		BpmDefinePo po = bpmDefineRepository.get(defId);
		if (po == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_NOT_FOUND.getCode(), StateEnum.ERROR_BPMN_DEFINITION_NOT_FOUND.getText());
		}
		return po;
	}

	// the instances (running, drafts, ended) of a definition in test status, with their records and engine data
	@Override
	public void cleanData(String defId) {
		BpmDefinePo po = load(defId);
		// Only definitions in test status may be cleared.
		if (!BpmDefine.TEST.equals(po.getTestStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义【" + po.getName() + "】不是测试状态，不能清除数据");
		}
		// An instance matches by either the platform definition id or the engine definition id.
		String where = " WHERE PROC_DEF_ID_=? OR BPMN_DEF_ID_=?";
		for (String table : new String[] { "ibps_bpm_inst", "ibps_bpm_inst_his" }) {
			for (Map<String, Object> inst : jdbcTemplate.queryForList("SELECT ID_, BPMN_INST_ID_ FROM " + table + where, defId, po.getBpmnDefId())) {
				String instId = (String) inst.get("ID_");
				// An instance with no engine instance id has only platform rows, so its business
				// links and its own row are deleted directly.
				if (inst.get("BPMN_INST_ID_") == null) {
					jdbcTemplate.update("DELETE FROM ibps_bpm_bus_rel WHERE PROC_INST_ID_=?", instId);
					jdbcTemplate.update("DELETE FROM " + table + " WHERE ID_=?", instId);
					continue;
				}
				// Other instances are cleared through IBpmDataService; a failed result stops the
				// loop with its cause, so later instances are left as they were.
				APIResult<Void> result = bpmDataService.clearDataByInstId(instId);
				if (!result.isSuccess()) {
					throw new BaseException(StateEnum.ERROR_BPMN.getCode(), result.getCause());
				}
			}
		}
		// Engine instances still under the engine definition are deleted next, running ones first
		// and then their history, which the engine keeps after a runtime deletion.
		if (StringUtil.isNotEmpty(po.getBpmnDefId())) {
			for (ProcessInstance inst : runtimeService.createProcessInstanceQuery().processDefinitionId(po.getBpmnDefId()).list()) {
				runtimeService.deleteProcessInstance(inst.getId(), "cleanData");
			}
			for (HistoricProcessInstance inst : historyService.createHistoricProcessInstanceQuery().processDefinitionId(po.getBpmnDefId()).list()) {
				historyService.deleteHistoricProcessInstance(inst.getId());
			}
		}
	}

	// suspend: refuses new starts; cascade: its instances and their tasks too
	@Override
	public void suspendProcDefById(String defId, Boolean cascade, String reason) {
		// A null cascade counts as false.
		setSuspended(load(defId), true, Boolean.TRUE.equals(cascade), reason);
	}

	@Override
	public void recoverProcDefById(String defId, Boolean cascade, String reason) {
		setSuspended(load(defId), false, Boolean.TRUE.equals(cascade), reason);
	}

	@Override
	public void batchSuspendProcDefById(String defIds, Boolean cascade, String reason) {
		// Each comma-separated id is trimmed and handled in order, and the first failure stops the
		// rest.
		for (String defId : defIds.split(",")) {
			suspendProcDefById(defId.trim(), cascade, reason);
		}
	}

	@Override
	public void batchRecoverProcDefById(String defIds, Boolean cascade, String reason) {
		for (String defId : defIds.split(",")) {
			recoverProcDefById(defId.trim(), cascade, reason);
		}
	}

	private void setSuspended(BpmDefinePo po, boolean suspend, boolean cascade, String reason) {
		String bpmnDefId = po.getBpmnDefId();
		// The engine is called only when its suspended flag differs from the one asked for, so
		// repeating a request does not reach the engine; a definition without an engine id skips
		// this step.
		if (StringUtil.isNotEmpty(bpmnDefId) && repositoryService.isProcessDefinitionSuspended(bpmnDefId) != suspend) {
			if (suspend) {
				// A null date makes the change take effect at once, and cascade makes the engine
				// suspend the definition's instances too.
				repositoryService.suspendProcessDefinitionById(bpmnDefId, cascade, null);
			} else {
				repositoryService.activateProcessDefinitionById(bpmnDefId, cascade, null);
			}
		}
		if (cascade) {
			// Cascade moves only instances in the opposite state: on suspend, running becomes
			// suspend, and any other status is left alone. Task rows get SUSPEND_STATE_ 2 when
			// suspended and 1 when active.
			jdbcTemplate.update("UPDATE ibps_bpm_inst SET STATUS_=? WHERE PROC_DEF_ID_=? AND STATUS_=?", suspend ? "suspend" : "running", po.getId(), suspend ? "running" : "suspend");
			jdbcTemplate.update("UPDATE ibps_bpm_tasks SET SUSPEND_STATE_=? WHERE PROC_DEF_ID_=?", suspend ? 2 : 1, po.getId());
		}
		// On resume the status becomes DRAFT when there is no engine definition, else DEPLOY; the
		// reason is overwritten on every call, even with null.
		po.setStatus(suspend ? BpmDefine.SUSPEND : StringUtil.isEmpty(bpmnDefId) ? BpmDefine.DRAFT : BpmDefine.DEPLOY);
		po.setReason(reason);
		po.setUpdateBy(ContextUtil.getCurrentUserId());
		po.setUpdateTime(new Date());
		bpmDefineRepository.update(po);
	}

	@Override
	public IBpmDefine getBpmDefinitionByDefId(String defId) {
		return bpmDefineRepository.get(defId);
	}

	@Override
	public IBpmDefine getBpmDefinitionByDefKey(String defKey) {
		return bpmDefineRepository.getByDefKey(defKey);
	}

	@Override
	public IBpmDefine getBpmDefinitionByDefKey(String defKey, boolean cached) {
		return bpmDefineRepository.getByDefKey(defKey);
	}

	// the global variables (no nodeId)
	@Override
	public List<IBpmVariableDefine> getVariableDefs(String defId) {
		return getVariableDefs(defId, null);
	}

	// the global variables and those of the node
	@Override
	public List<IBpmVariableDefine> getVariableDefs(String defId, String nodeId) {
		// Always returns a new list, empty when the definition cannot be loaded.
		List<IBpmVariableDefine> list = new ArrayList<>();
		IBpmProcDefine<BpmProcExtendDefine> def = bpmDefineReader.getBpmProcDefine(defId);
		if (def != null) {
			def.getBpmProcExtendDefine().getVariableList().stream()
					.filter(v -> StringUtil.isEmpty(v.getNodeId()) || v.getNodeId().equals(nodeId)).forEach(list::add);
		}
		return list;
	}
}
