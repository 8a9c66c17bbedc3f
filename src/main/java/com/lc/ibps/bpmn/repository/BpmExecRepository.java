package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;

@Repository
public class BpmExecRepository extends JdbcRepository<BpmExecPo> {
	public BpmExecRepository() { super(BpmExecPo.class, "ibps_bpm_exec"); }

	public BpmExecPo getByTaskId(String taskId) { return findOne("TASK_ID_=?", taskId); }

	// the step of the engine instance that ended last (the one a new task follows)
	public BpmExecPo getLastEnded(String bpmnInstId) {
		return findOne("BPMN_INST_ID_=? AND END_TIME_ IS NOT NULL ORDER BY END_TIME_ DESC, ID_ DESC", bpmnInstId);
	}

	// the steps the given one followed, nearest first
	public List<BpmExecPo> findBefore(BpmExecPo exec) {
		List<BpmExecPo> steps = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (BpmExecPo e = exec == null || exec.getParentId() == null ? null : get(exec.getParentId()); e != null && seen.add(e.getId());
				e = e.getParentId() == null ? null : get(e.getParentId())) {
			steps.add(e);
		}
		return steps;
	}

	public void removeByInst(String procInstId) { jdbcTemplate.update("DELETE FROM ibps_bpm_exec WHERE PROC_INST_ID_=?", procInstId); }
}
