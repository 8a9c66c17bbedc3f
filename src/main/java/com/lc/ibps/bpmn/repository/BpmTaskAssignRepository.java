/*
 * Reads and removes the candidate assignments in ibps_bpm_task_assign, either for one task or for
 * every task of a process instance.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;

@Repository
public class BpmTaskAssignRepository extends JdbcRepository<BpmTaskAssignPo> {
	public BpmTaskAssignRepository() { super(BpmTaskAssignPo.class, "ibps_bpm_task_assign"); }

	public List<BpmTaskAssignPo> getByTask(String taskId) { return findBy("TASK_ID_=?", taskId); }

	public void removeByTask(String taskId) { jdbcTemplate.update("DELETE FROM ibps_bpm_task_assign WHERE TASK_ID_=?", taskId); }

	/**
	 * Matches on PROC_INST_ID_ alone, so the instance's rows are removed whatever task they name.
	 */
	public void removeByInst(String procInstId) { jdbcTemplate.update("DELETE FROM ibps_bpm_task_assign WHERE PROC_INST_ID_=?", procInstId); }
}
