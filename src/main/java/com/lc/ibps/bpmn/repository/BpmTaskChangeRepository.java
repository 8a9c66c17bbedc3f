/*
 * Reads the changes of a task in one status from ibps_bpm_task_change, together with their
 * receivers from ibps_bpm_task_change_assign, which are reshaped into small maps.
 */
package com.lc.ibps.bpmn.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;

@Repository
public class BpmTaskChangeRepository extends JdbcRepository<BpmTaskChangePo> {
	public BpmTaskChangeRepository() { super(BpmTaskChangePo.class, "ibps_bpm_task_change"); }

	public List<BpmTaskChangePo> findByTask(String taskId, String status) { return findBy("TASK_ID_=? AND STATUS_=?", taskId, status); }

	// receivers of the task's changes in that status: {id, type: user|party, partyType}
	public List<Map<String, String>> findUserByTask(String taskId, String status) {
		// Receivers are joined to their change, so the receivers of every matching change come
		// back together, and a receiver on two changes appears twice.
		return jdbcTemplate.queryForList("SELECT a.EXECUTOR_, a.TYPE_ FROM ibps_bpm_task_change_assign a JOIN ibps_bpm_task_change c"
				+ " ON a.TASK_CHANGE_ID_=c.ID_ WHERE c.TASK_ID_=? AND c.STATUS_=?", taskId, status).stream().map(row -> {
					Map<String, String> user = new HashMap<>();
					String type = (String) row.get("TYPE_");
					user.put("id", (String) row.get("EXECUTOR_"));
					// Any TYPE_ other than 'user', including null, counts as a party. partyType
					// keeps the raw TYPE_, so 'role', for example, gives type party and partyType
					// role.
					user.put("type", "user".equals(type) ? "user" : "party");
					user.put("partyType", type);
					return user;
				}).collect(Collectors.toList());
	}
}
