package com.lc.ibps.bpmn.domain;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;

import org.activiti.engine.RuntimeService;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

@Service
public class BpmInst {
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Resource
	private BpmBusRelRepository bpmBusRelRepository;
	@Resource
	private BpmExecRepository bpmExecRepository;
	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	@Lazy
	private RuntimeService runtimeService;

	public void save(BpmInstPo po) {
		// No id, or an id with no row, means insert. A create time the caller set is kept; one is
		// filled in only when missing.
		if (StringUtil.isEmpty(po.getId()) || bpmInstRepository.get(po.getId()) == null) {
			if (po.getCreateTime() == null) {
				po.setCreateTime(new Date());
			}
			bpmInstRepository.create(po);
		} else {
			// The update leaves the create time as the caller sent it.
			po.setUpdateTime(new Date());
			bpmInstRepository.update(po);
		}
	}

	// the instance of a sub-process a call activity started: the parent's subject, business key and starter on the deployed
	// definition it runs (its settings); the new id, null when no definition runs it
	public String createSub(BpmInstPo parent, String bpmnDefId, String bpmnInstId) {
		BpmDefinePo def = bpmDefineRepository.getByBpmnDefId(bpmnDefId);
		if (def == null) {
			return null;
		}
		BpmInstPo po = parent; // the parent's row becomes the sub's
		// po is the parent object itself, so the parent's id must be read here, before the new id
		// below replaces it.
		po.setParentInstId(parent.getId());
		po.setId(UniqueIdUtil.getId());
		po.setProcDefId(def.getId());
		po.setBpmnDefId(bpmnDefId);
		po.setProcDefKey(def.getDefKey());
		po.setProcDefName(def.getName());
		po.setTypeId(def.getTypeId());
		po.setBpmnInstId(bpmnInstId);
		po.setCreateTime(new Date());
		bpmInstRepository.create(po);
		return po.getId();
	}

	// also ends the engine's process instance when it still runs
	public void removeByIds(String[] ids) {
		for (String id : ids) {
			BpmInstPo po = bpmInstRepository.get(id);
			String bpmnInstId = po == null ? null : po.getBpmnInstId();
			// A missing row or an empty engine id skips the engine. Only an engine instance the
			// query still finds running is deleted.
			if (StringUtil.isNotEmpty(bpmnInstId) && runtimeService.createProcessInstanceQuery().processInstanceId(bpmnInstId).count() > 0) {
				runtimeService.deleteProcessInstance(bpmnInstId, "removed");
			}
		}
		// The platform rows go after the engine instances, for all ids at once.
		delete(ids);
	}

	// drafts (removeDraft): only the current user's own; refuses the whole request otherwise
	public void deleteByIds(String[] ids) {
		for (String id : ids) {
			BpmInstPo po = bpmInstRepository.get(id);
			// Ids with no row pass the check. Any other row that is not a draft, or belongs to
			// another user, stops the request before anything is deleted.
			if (po != null && (!ProcInstStatus.STATUS_DRAFT.getKey().equals(po.getStatus()) || !Objects.equals(ContextUtil.getCurrentUserId(), po.getCreateBy()))) {
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "只能删除自己的草稿：" + (StringUtil.isEmpty(po.getSubject()) ? id : po.getSubject()));
			}
		}
		delete(ids);
	}

	/**
	 * Ends the instance with the status (and the engine instance id when given): it moves with its approvals to the _his
	 * tables, which have the same columns in the same order; its open tasks and candidates go.
	 */
	public void toHistory(String id, String status, String bpmnInstId) {
		// COALESCE keeps the stored engine id when bpmnInstId is null. The status and end time are
		// written before the copy so the history row carries them.
		jdbcTemplate.update("UPDATE ibps_bpm_inst SET STATUS_=?, BPMN_INST_ID_=COALESCE(?, BPMN_INST_ID_), END_TIME_=? WHERE ID_=?", status, bpmnInstId, new Date(), id);
		// SELECT * maps columns by position, so both tables must keep the same column order. The
		// copy must run before the delete below.
		jdbcTemplate.update("INSERT INTO ibps_bpm_inst_his SELECT * FROM ibps_bpm_inst WHERE ID_=?", id);
		jdbcTemplate.update("DELETE FROM ibps_bpm_inst WHERE ID_=?", id);
		jdbcTemplate.update("INSERT INTO ibps_bpm_approval_his SELECT * FROM ibps_bpm_approval WHERE PROC_INST_ID_=?", id);
		jdbcTemplate.update("DELETE FROM ibps_bpm_approval WHERE PROC_INST_ID_=?", id);
		bpmTaskAssignRepository.removeByInst(id);
		bpmTaskRepository.removeByInst(id);
	}

	// the instance rows with their tasks, candidates, business-key links, trail and approvals, and those of their sub-processes
	private void delete(String[] ids) {
		for (String id : ids) {
			// Sub-processes go first, each through this same method, so a whole tree of subs is
			// removed before its parent.
			delete(bpmInstRepository.findSubs(id).stream().map(s -> (String) s.get("ID_")).toArray(String[]::new));
			bpmTaskAssignRepository.removeByInst(id);
			bpmTaskRepository.removeByInst(id);
			bpmBusRelRepository.removeByInst(id);
			bpmExecRepository.removeByInst(id);
			jdbcTemplate.update("DELETE FROM ibps_bpm_approval WHERE PROC_INST_ID_=?", id);
		}
		// The instance rows go last, after everything that refers to them.
		bpmInstRepository.removeByIds(ids);
	}
}
