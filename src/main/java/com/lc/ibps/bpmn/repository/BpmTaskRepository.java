package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

// open tasks, id = the engine task id
@Repository
public class BpmTaskRepository extends JdbcRepository<BpmTaskPo> {
	private static final String BUILD_INTERNAL = "bpmTask.buildInternal";

	public BpmTaskRepository() { super(BpmTaskPo.class, "ibps_bpm_tasks"); }

	public BpmTaskPo getTaskId(String taskId) { return findOne("TASK_ID_=?", taskId); }

	// the user holding the task's lock, null when unlocked
	public String isLock(String taskId) {
		return first(jdbcTemplate.queryForList("SELECT LOCK_USER_ FROM ibps_bpm_tasks WHERE ID_=? AND LOCK_USER_ IS NOT NULL", String.class, taskId));
	}

	// the lock holder when another user than userId holds the lock, else null
	public String isLockByUserId(String taskId, String userId) {
		return first(jdbcTemplate.queryForList("SELECT LOCK_USER_ FROM ibps_bpm_tasks WHERE ID_=? AND LOCK_USER_ IS NOT NULL AND LOCK_USER_<>?",
				String.class, taskId, userId));
	}

	private static String first(List<String> list) { return list.isEmpty() ? null : list.get(0); }

	// tasks assigned to the user or with the user or one of the groups (values: ids, comma separated) as candidate
	public List<BpmTaskPo> queryByUser(String userId, Map<String, String> groups, QueryFilter filter) {
		List<Object> executors = new ArrayList<>();
		executors.add(userId);
		if (groups != null) {
			for (String ids : groups.values()) {
				if (StringUtil.isNotEmpty(ids)) {
					executors.addAll(Arrays.asList(ids.split(",")));
				}
			}
		}
		String marks = String.join(",", Collections.nCopies(executors.size(), "?"));
		executors.add(0, userId);
		return query("(ASSIGNEE_ID_=? OR ID_ IN (SELECT TASK_ID_ FROM ibps_bpm_task_assign WHERE EXECUTOR_ IN (" + marks + ")))", executors.toArray(), filter);
	}

	public void removeByInst(String procInstId) { jdbcTemplate.update("DELETE FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", procInstId); }

	public List<BpmTaskPo> query(QueryFilter filter, String userId, boolean isSuper) {
		throw new UnsupportedOperationException("task query with the user's rights");
	}

	public void buildInternal(List<BpmTaskPo> list) {
		throw new UnsupportedOperationException("task list display data");
	}

	public void setBuildInternal() { setFlag(BUILD_INTERNAL); }

	public void removeBuildInternal() { removeFlag(BUILD_INTERNAL); }
}
