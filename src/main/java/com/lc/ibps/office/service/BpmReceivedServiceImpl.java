package com.lc.ibps.office.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.office.api.IBpmReceivedService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

/**
 * Counts of the signed-in user's received work: open tasks by the way they reach the user (candidate as user,
 * through an org, as manager of an org, role, position, group; delegated or transferred by a running task change),
 * tasks the user handled, and ended instances.
 */
@Service
public class BpmReceivedServiceImpl implements IBpmReceivedService {
	/**
	 * The kinds pendingCount combines. assignee and shift match through task changes, and the rest
	 * match through task candidates.
	 */
	private static final String[] KINDS = { "user", "org", "orgManager", "role", "position", "group", "assignee", "shift" };
	/**
	 * %s becomes one ? per party id. The type and the ids are bound as arguments and never spliced
	 * into the SQL.
	 */
	private static final String CANDIDATE = "EXISTS (SELECT 1 FROM ibps_bpm_task_assign a WHERE a.TASK_ID_=t.ID_ AND a.TYPE_=? AND a.EXECUTOR_ IN (%s))";
	// a running change of the kind whose receiver (or the task's assignee) is the user
	private static final String CHANGED = "EXISTS (SELECT 1 FROM ibps_bpm_task_change c WHERE c.TASK_ID_=t.ID_ AND c.CHANGE_TYPE_=? AND c.STATUS_='running'"
			+ " AND (t.ASSIGNEE_ID_=? OR EXISTS (SELECT 1 FROM ibps_bpm_task_change_assign ca WHERE ca.TASK_CHANGE_ID_=c.ID_ AND ca.EXECUTOR_=?)))";
	// approvals the user gave (a saved opinion is not handled yet)
	private static final String HANDLED = " WHERE AUDITOR_=? AND STATUS_ NOT IN ('pending','save')";
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	@Lazy
	private BpmInstRepository bpmInstRepository;
	@Autowired
	@Lazy
	private IPartyEntityService partyEntityService;
	@Autowired
	@Lazy
	private IPartyUserService partyUserService;

	@Override
	public APIResult<Integer> completedCount(APIRequest request) {
		return result(() -> bpmInstRepository.queryCompletedCount(ContextUtil.getCurrentUserId()));
	}

	// ended instances the user handled a task of
	@Override
	public APIResult<Integer> handledEndCount(APIRequest request) {
		// DISTINCT counts each ended instance once, however many of its tasks the user handled.
		return result(() -> count("SELECT COUNT(DISTINCT PROC_INST_ID_) FROM ibps_bpm_approval_his" + HANDLED, ContextUtil.getCurrentUserId()));
	}

	// tasks the user handled, of running and ended instances
	@Override
	public APIResult<Integer> handledTaskCount(APIRequest request) {
		String userId = ContextUtil.getCurrentUserId();
		// HANDLED appears twice, so userId is bound twice. Each approval row counts, so a task
		// approved twice counts twice.
		return result(() -> count("SELECT (SELECT COUNT(*) FROM ibps_bpm_approval" + HANDLED + ") + (SELECT COUNT(*) FROM ibps_bpm_approval_his" + HANDLED + ")", userId, userId));
	}

	@Override
	public APIResult<Integer> pendingCount(APIRequest request) { return pending(KINDS); }

	@Override
	public APIResult<Integer> pending4UserCount(APIRequest request) { return pending("user"); }

	@Override
	public APIResult<Integer> pending4OrgCount(APIRequest request) { return pending("org"); }

	@Override
	public APIResult<Integer> pending4OrgManagerCount(APIRequest request) { return pending("orgManager"); }

	@Override
	public APIResult<Integer> pending4RoleCount(APIRequest request) { return pending("role"); }

	@Override
	public APIResult<Integer> pending4PositionCount(APIRequest request) { return pending("position"); }

	@Override
	public APIResult<Integer> pending4GroupCount(APIRequest request) { return pending("group"); }

	@Override
	public APIResult<Integer> pending4AssigneeCount(APIRequest request) { return pending("assignee"); }

	@Override
	public APIResult<Integer> pending4ShiftCount(APIRequest request) { return pending("shift"); }

	// open tasks reaching the user in any of the kinds, each task once
	private APIResult<Integer> pending(String... kinds) {
		return result(() -> {
			String userId = ContextUtil.getCurrentUserId();
			Map<String, List<String>> parties = parties(userId);
			List<String> conds = new ArrayList<>();
			List<Object> args = new ArrayList<>();
			for (String kind : kinds) {
				// Changes match on the user directly, so these kinds need no party lookup and
				// always add a condition.
				if ("assignee".equals(kind) || "shift".equals(kind)) {
					conds.add(CHANGED);
					// The arguments follow the three ? in CHANGED: the change type, the assignee
					// id and the change receiver.
					Collections.addAll(args, kind, userId, userId);
					continue;
				}
				// user matches the user's own id. Other kinds use party ids, which are empty when
				// the user has none.
				List<String> ids = "user".equals(kind) ? List.of(userId) : parties.getOrDefault(kind, List.of());
				// A kind with no ids adds no condition, since an empty IN () is not valid SQL.
				if (!ids.isEmpty()) {
					conds.add(String.format(CANDIDATE, String.join(",", Collections.nCopies(ids.size(), "?"))));
					// orgManager is queried as candidate type org, limited to the orgs the user
					// manages.
					args.add("orgManager".equals(kind) ? "org" : kind);
					args.addAll(ids);
				}
			}
			// With no condition nothing can match, so this gives 0 without a query. Example: a
			// user u with only role r1 and kinds role and assignee gives CANDIDATE OR CHANGED with
			// the arguments role, r1, assignee, u, u.
			return conds.isEmpty() ? 0 : count("SELECT COUNT(*) FROM ibps_bpm_tasks t WHERE " + String.join(" OR ", conds), args.toArray());
		});
	}

	// ids of the user's parties by type (org, role, position, group), and orgManager: the user's orgs the user manages
	private Map<String, List<String>> parties(String userId) {
		Map<String, List<String>> map = new HashMap<>();
		APIResult<List<PartyEntityPo>> result = partyEntityService.findByUserId(userId);
		// A failed or empty lookup yields no parties, so only user, assignee and shift can match.
		for (PartyEntityPo p : result.isSuccess() && result.getData() != null ? result.getData() : List.<PartyEntityPo> of()) {
			map.computeIfAbsent(p.getPartyType(), k -> new ArrayList<>()).add(p.getId());
			if ("org".equals(p.getPartyType())) {
				// Makes one party-user lookup per org the user belongs to.
				APIResult<List<DefaultPartyUserPo>> managers = partyUserService.findByParty(p.getId(), "orgManager");
				// The user counts as a manager only if listed among that org's orgManager users.
				if (managers.isSuccess() && managers.getData() != null && managers.getData().stream().anyMatch(u -> userId.equals(u.getUserId()))) {
					map.computeIfAbsent("orgManager", k -> new ArrayList<>()).add(p.getId());
				}
			}
		}
		return map;
	}

	private int count(String sql, Object... args) {
		Integer n = jdbcTemplate.queryForObject(sql, Integer.class, args);
		// A null result counts as 0.
		return n == null ? 0 : n;
	}

	// no signed-in user or a failure: an error state with the cause, no count
	private static APIResult<Integer> result(Supplier<Integer> count) {
		APIResult<Integer> result = new APIResult<>();
		StateEnum error = StateEnum.ERROR_BPMN;
		try {
			// Counts run only with a signed-in user. Success returns with only data set, and state
			// and message keep APIResult's defaults.
			if (ContextUtil.getCurrentUserId() != null) {
				result.setData(count.get());
				return result;
			}
			// A lost login replaces ERROR_BPMN, and its text becomes the cause.
			error = StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST;
			result.setCause(error.getText());
		} catch (RuntimeException e) {
			// A query or lookup failure keeps ERROR_BPMN and gives the exception's message as the
			// cause.
			result.setCause(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		result.setState(error.getCode());
		result.setMessage(error.getText());
		return result;
	}
}
