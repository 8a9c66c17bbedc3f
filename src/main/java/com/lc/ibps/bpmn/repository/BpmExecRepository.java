package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;

@Repository
public class BpmExecRepository extends JdbcRepository<BpmExecPo> {
	public BpmExecRepository() { super(BpmExecPo.class, "ibps_bpm_exec"); }

	public BpmExecPo getByTaskId(String taskId) { return findOne("TASK_ID_=?", taskId); }
}
