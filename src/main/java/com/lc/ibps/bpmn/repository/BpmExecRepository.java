package com.lc.ibps.bpmn.repository;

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

	public void removeByInst(String procInstId) { jdbcTemplate.update("DELETE FROM ibps_bpm_exec WHERE PROC_INST_ID_=?", procInstId); }
}
