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
import com.lc.ibps.bpmn.utils.PartyUtil;

// open tasks, id = the engine task id
@Repository
public class BpmTaskRepository extends JdbcRepository<BpmTaskPo> {
	private static final String BUILD_INTERNAL = "bpmTask.buildInternal";

	public BpmTaskRepository() { super(BpmTaskPo.class, "ibps_bpm_tasks"); }

	public BpmTaskPo getTaskId(String taskId) { return findOne("TASK_ID_=?", taskId); }

	// the user holding the task's lock, null when unlocked
	public String isLock(String taskId) {
		// queryForList gives null when no row matches, where queryForObject would throw.
		return first(jdbcTemplate.queryForList("SELECT LOCK_USER_ FROM ibps_bpm_tasks WHERE ID_=? AND LOCK_USER_ IS NOT NULL", String.class, taskId));
	}

	// the lock holder when another user than userId holds the lock, else null
	public String isLockByUserId(String taskId, String userId) {
		// An unlocked task, or one the user locked, gives null.
		return first(jdbcTemplate.queryForList("SELECT LOCK_USER_ FROM ibps_bpm_tasks WHERE ID_=? AND LOCK_USER_ IS NOT NULL AND LOCK_USER_<>?",
				String.class, taskId, userId));
	}

	private static String first(List<String> list) { return list.isEmpty() ? null : list.get(0); }

	// tasks assigned to the user or with the user or one of the groups (values: ids, comma separated) as candidate
	public List<BpmTaskPo> queryByUser(String userId, Map<String, String> groups, QueryFilter filter) {
		List<String> ids = new ArrayList<>();
		if (groups != null) {
			// Blank values are skipped; split ids are not trimmed.
			groups.values().stream().filter(StringUtil::isNotEmpty).forEach(v -> ids.addAll(Arrays.asList(v.split(","))));
		}
		List<Object> args = new ArrayList<>();
		return query(mine(userId, ids, args), args.toArray(), filter);
	}

	private static String mine(String userId, List<String> ids, List<Object> args) {
		args.add(userId);
		args.add(userId);
		args.addAll(ids);
		// The extra "?" is for the user id itself. Arguments run: assignee id, user id, then ids.
		// With no ids the list is "(?)".
		return "(ASSIGNEE_ID_=? OR ID_ IN (SELECT TASK_ID_ FROM ibps_bpm_task_assign WHERE EXECUTOR_ IN (" + String.join(",", Collections.nCopies(ids.size() + 1, "?")) + ")))";
	}

	public List<BpmTaskPo> findByInst(String procInstId) { return findBy("PROC_INST_ID_=?", procInstId); }

	public void removeByInst(String procInstId) { jdbcTemplate.update("DELETE FROM ibps_bpm_tasks WHERE PROC_INST_ID_=?", procInstId); }

	// a super user sees all open tasks, others those they may handle (assignee or candidate, directly or through their parties);
	// parameter tcStatus: the tasks of that STATUS_
	public List<BpmTaskPo> query(QueryFilter filter, String userId, boolean isSuper) {
		List<Object> args = new ArrayList<>();
		List<String> where = new ArrayList<>();
		// A missing or null tcStatus adds no status filter.
		Object status = filter.getParams() == null ? null : filter.getParams().get("tcStatus");
		if (status != null) {
			where.add("STATUS_=?");
			args.add(status);
		}
		if (!isSuper) {
			where.add(mine(userId, PartyUtil.getPartyIds(userId), args));
		}
		// For a super user without tcStatus the clause is "". mine() wraps its OR in parentheses
		// so the AND join keeps it intact.
		return query(String.join(" AND ", where), args.toArray(), filter);
	}

	// the rows carry what lists show (subject, node and definition names, assignee, lock)
	public void buildInternal(List<BpmTaskPo> list) {
	}

	public void setBuildInternal() { setFlag(BUILD_INTERNAL); }

	public void removeBuildInternal() { removeFlag(BUILD_INTERNAL); }
}
