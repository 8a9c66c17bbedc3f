package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.utils.PartyUtil;

// running instances and drafts; ended ones are in BpmInstHisRepository
@Repository
public class BpmInstRepository extends JdbcRepository<BpmInstPo> {
	private static final String SKIP_INTERNAL = "bpmInst.skipInternal";
	/**
	 * MINE leaves drafts out and MY_DRAFTS keeps only drafts. Both take (userId, draft status)
	 * from mine().
	 */
	private static final String MINE = "CREATE_BY_=? AND STATUS_<>?", MY_DRAFTS = "CREATE_BY_=? AND STATUS_=?";
	@Resource
	@Lazy
	private BpmInstHisRepository bpmInstHisRepository;

	public BpmInstRepository() { super(BpmInstPo.class, "ibps_bpm_inst"); }

	/**
	 * This compiles only because BpmInstHisPo is a BpmInstPo.
	 */
	public BpmInstPo getHistoryById(String id) { return bpmInstHisRepository.get(id); }

	// running or draft, else ended
	public BpmInstPo getWithHistory(String id) {
		BpmInstPo po = get(id);
		return po != null ? po : getHistoryById(id);
	}

	// running first, then ended
	public IBpmProcInst getInfoByBizKey(String bizKey) { return getByDefKeyBizKey(null, bizKey); }

	// running first, then ended
	public IBpmProcInst getByDefKeyBizKey(String defKey, String bizKey) {
		// The history helpers are reused, so the clause and its arguments always agree.
		BpmInstPo po = findOne(BpmInstHisRepository.byDefKeyBizKey(defKey), BpmInstHisRepository.args(defKey, bizKey));
		return po != null ? po : bpmInstHisRepository.getByDefKeyBizKey(defKey, bizKey);
	}

	// the outermost parent of a sub-process instance
	public IBpmProcInst getTopBpmProcInst(IBpmProcInst inst) {
		// Re-read from this table. When the instance is not running or a draft, it is returned
		// unchanged.
		BpmInstPo top = inst == null ? null : get(inst.getId());
		if (top == null) {
			return inst;
		}
		BpmInstPo parent;
		// Climbs only through running or draft parents. A parent found only among ended instances
		// stops the climb.
		while (StringUtil.isNotEmpty(top.getParentInstId()) && (parent = get(top.getParentInstId())) != null) {
			top = parent;
		}
		return top;
	}

	// the user's started instances (no drafts)
	public List<BpmInstPo> queryRequest(String userId, QueryFilter filter) { return query(MINE, mine(userId), filter); }

	public Integer queryRequestCount(String userId, QueryFilter filter) { return count(MINE, mine(userId), filter); }

	public List<BpmInstPo> queryDrafts(String userId, QueryFilter filter) { return query(MY_DRAFTS, mine(userId), filter); }

	public Integer queryDraftsCount(String userId, QueryFilter filter) { return count(MY_DRAFTS, mine(userId), filter); }

	// ended instances the user took part in (started or handled)
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<BpmInstPo> queryCompleted(String userId, QueryFilter filter) { return (List) bpmInstHisRepository.queryTookPart(userId, filter); }

	/**
	 * The filter does not apply here; this counts all of the user's ended instances.
	 */
	public Integer queryCompletedCount(String userId) { return bpmInstHisRepository.countTookPart(userId); }

	private static Object[] mine(String userId) { return new Object[] { userId, ProcInstStatus.STATUS_DRAFT.getKey() }; }

	// the sub-process instances (ID_, BPMN_INST_ID_) that the instance's call activities started, running and ended
	public List<Map<String, Object>> findSubs(String id) {
		// The id is bound twice, once for each branch of the union.
		return jdbcTemplate.queryForList("SELECT ID_, BPMN_INST_ID_ FROM ibps_bpm_inst WHERE PARENT_INST_ID_=? UNION ALL SELECT ID_, BPMN_INST_ID_ FROM ibps_bpm_inst_his"
				+ " WHERE PARENT_INST_ID_=?", id, id);
	}

	// running first, then ended
	public BpmInstPo getByBpmnInstId(String bpmnInstId) {
		BpmInstPo po = findOne("BPMN_INST_ID_=?", bpmnInstId);
		return po != null ? po : bpmInstHisRepository.getByBpmnInstId(bpmnInstId);
	}

	// a super user sees all; others what they started or handle (candidate, assignee or approver)
	public List<BpmInstPo> query(QueryFilter filter, String userId, boolean isSuper) {
		if (isSuper) {
			return query(filter);
		}
		List<Object> executors = new ArrayList<>();
		executors.add(userId);
		executors.addAll(PartyUtil.getPartyIds(userId));
		// Three user ids fill the creator, assignee and auditor placeholders, then the executors
		// fill the IN list. That list is never empty because it holds userId.
		List<Object> args = new ArrayList<>(Arrays.asList(userId, userId, userId));
		args.addAll(executors);
		return query("CREATE_BY_=? OR ID_ IN (SELECT PROC_INST_ID_ FROM ibps_bpm_tasks WHERE ASSIGNEE_ID_=?)"
				+ " OR ID_ IN (SELECT PROC_INST_ID_ FROM ibps_bpm_approval WHERE AUDITOR_=?) OR ID_ IN (SELECT PROC_INST_ID_ FROM ibps_bpm_task_assign WHERE EXECUTOR_ IN ("
				+ String.join(",", Collections.nCopies(executors.size(), "?")) + "))", args.toArray(), filter);
	}

	// only the starter may delete an instance: message names the others, canDeleteIds lists the starter's own (comma list)
	public Map<String, Object> cannotDelete2(QueryFilter filter, String userId, String[] ids) {
		List<String> can = new ArrayList<>(), cannot = new ArrayList<>();
		for (String id : ids) {
			BpmInstPo po = get(id);
			// Ids with no running or draft row count as deletable. userId must not be null.
			if (po == null || userId.equals(po.getCreateBy())) {
				can.add(id);
			} else {
				cannot.add(StringUtil.isEmpty(po.getSubject()) ? id : po.getSubject());
			}
		}
		Map<String, Object> map = new HashMap<>();
		// The message is empty when every instance may be deleted.
		map.put("message", cannot.isEmpty() ? "" : "不是您发起的流程实例，不能删除：" + String.join("，", cannot));
		map.put("canDeleteIds", String.join(",", can));
		return map;
	}

	// running instances whose last handled node the user handled (one vote of a sign node is enough; a revoke is no
	// step to take back), with open tasks untouched since (no lock, saved opinion, or handling at another node)
	public List<BpmInstPo> queryRevokeIncludeSign(String userId, QueryFilter filter) {
		// Arguments run in order: running status, then userId. Later entries at the same node do
		// not rule out the user's entry. A later handled entry at another node does, including a
		// revoke.
		return query("STATUS_=? AND ID_ IN (SELECT PROC_INST_ID_ FROM ibps_bpm_tasks) AND NOT EXISTS (SELECT 1 FROM ibps_bpm_tasks t WHERE t.PROC_INST_ID_=ibps_bpm_inst.ID_"
				+ " AND (t.LOCK_USER_ IS NOT NULL OR EXISTS (SELECT 1 FROM ibps_bpm_approval o WHERE o.TASK_ID_=t.ID_ AND o.COMPLETE_TIME_ IS NULL AND o.OPINION_ IS NOT NULL)))"
				+ " AND ID_ IN (SELECT a.PROC_INST_ID_ FROM ibps_bpm_approval a"
				+ " WHERE a.AUDITOR_=? AND a.STATUS_ NOT IN ('pending','save','revoke') AND NOT EXISTS (SELECT 1 FROM ibps_bpm_approval b WHERE b.PROC_INST_ID_=a.PROC_INST_ID_"
				+ " AND b.NODE_ID_<>a.NODE_ID_ AND b.STATUS_ NOT IN ('pending','save') AND b.COMPLETE_TIME_>a.COMPLETE_TIME_))",
				new Object[] { ProcInstStatus.STATUS_RUNNING.getKey(), userId }, filter);
	}

	public void setSkipInternal() { setFlag(SKIP_INTERNAL); }

	public void removeSkipInternal() { removeFlag(SKIP_INTERNAL); }
}
