package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.activiti.engine.ManagementService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * Sign (multi-instance) nodes: the handlers' privileges from the node's settings and the votes (ibps_bpm_task_sign, active
 * while the node runs). The node is decided by its rule: decideType agree (refuse) counts the agree (oppose) votes,
 * which must reach voteAmount votes (voteType amount) or percent of the voters; once decided the node's result
 * (agree/oppose) goes into the process variable signResult_<nodeId>.
 */
@Service
public class SignServiceImpl implements SignService {
	public static final String RESULT = "signResult_";
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private ManagementService managementService;
	@Resource
	@Lazy
	private RuntimeService runtimeService;

	/**
	 * Adds signers to the running (parallel) sign node of the task: per new user one more instance of the activity, so
	 * nrOfInstances grows and their votes count. For a super user, or a handler with the allowAddSign or all privilege.
	 * Users with an open task or a vote at the node are left out. No message server is at hand: msgTypes are not used.
	 */
	@Override
	public ResultMessage addSignTask(String userId, boolean isSuper, String taskId, String[] userIds, String[] msgTypes, String reason) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		IBpmNodeDefine node = task == null ? null : bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		if (!(node instanceof SignNodeDefine)) {
			return new ResultMessage(ResultMessage.FAIL, "任务不是会签任务");
		}
		// Suspend state 2 is refused with the suspended-task error.
		if (Integer.valueOf(2).equals(task.getSuspendState())) {
			return new ResultMessage(ResultMessage.FAIL, StateEnum.ERROR_BPMN_SUSPEND_TASK.getText());
		}
		List<PrivilegeMode> modes = getPrivilege(userId, PartyUtil.getPartyIds(userId), (SignNodeDefine) node, null, null);
		// A super user passes without being a handler or holding a privilege.
		if (!isSuper && !(BpmPermissionUtil.isHandler(task, userId) && (modes.contains(PrivilegeMode.ALL) || modes.contains(PrivilegeMode.ALLOW_ADD_SIGN)))) {
			return new ResultMessage(ResultMessage.FAIL, "没有补签的权限");
		}
		// Open task assignees and active voters at this node; none of them is added again.
		List<String> signing = jdbcTemplate.queryForList("SELECT ASSIGNEE_ID_ FROM ibps_bpm_tasks WHERE PROC_INST_ID_=? AND NODE_ID_=? UNION"
				+ " SELECT EXECUTOR_ FROM ibps_bpm_task_sign WHERE INST_ID_=? AND NODE_ID_=? AND IS_ACTIVE_='Y'", String.class,
				task.getProcInstId(), task.getNodeId(), task.getProcInstId(), task.getNodeId());
		// Trims ids and drops blanks and duplicates; the order given is kept.
		List<String> added = Arrays.stream(userIds).map(String::trim).filter(u -> !u.isEmpty() && !signing.contains(u)).distinct().collect(Collectors.toList());
		if (added.isEmpty()) {
			return new ResultMessage(ResultMessage.FAIL, "没有新的补签人员");
		}
		// Runs as an engine command, whose context gives access to the execution entities.
		return managementService.executeCommand(ctx -> {
			ExecutionEntity exec = ctx.getExecutionEntityManager().findExecutionById(task.getExecId());
			ActivityImpl act = exec.getActivity();
			if (!(act.getActivityBehavior() instanceof ParallelMultiInstanceBehavior)) {
				return new ResultMessage(ResultMessage.FAIL, "只有并行会签可以补签");
			}
			MultiInstanceActivityBehavior mi = (MultiInstanceActivityBehavior) act.getActivityBehavior();
			// The counters are local variables of the multi-instance root, the parent of the
			// task's execution.
			ExecutionEntity root = exec.getParent();
			int total = (Integer) root.getVariableLocal("nrOfInstances"), active = (Integer) root.getVariableLocal("nrOfActiveInstances");
			for (String user : added) {
				// Both counters rise before the child runs, so the node's completion check counts
				// the new instance.
				root.setVariableLocal("nrOfInstances", ++total);
				root.setVariableLocal("nrOfActiveInstances", ++active);
				ExecutionEntity child = root.createExecution();
				child.setActive(true);
				child.setConcurrent(true);
				child.setScope(false);
				// The new child takes the next index: 3 instances plus one user gives total 4,
				// index 3.
				child.setVariableLocal(mi.getCollectionElementIndexVariable(), total - 1);
				child.setVariableLocal(mi.getCollectionElementVariable(), user);
				child.executeActivity(act);
			}
			return new ResultMessage(ResultMessage.SUCCESS, null);
		});
	}

	// the modes whose handlers name the user or one of the groups
	@Override
	public List<PrivilegeMode> getPrivilege(String userId, List<String> groupIds, SignNodeDefine signNode, Map<String, Object> variables, DataObjectModel dataObject) {
		List<PrivilegeMode> modes = new ArrayList<>();
		for (PrivilegeMode mode : PrivilegeMode.values()) {
			// A mode without handlers in the node's settings yields no entries.
			for (BpmIdentity who : signNode.getPrivileges().getOrDefault(mode.getKey(), List.of())) {
				// One handler entry may name several ids, comma separated.
				List<String> ids = Arrays.asList(String.valueOf(who.getId()).split(","));
				// User entries match the user id, others any of the groups; null groups never
				// match.
				if (BpmIdentity.TYPE_USER.equals(who.getType()) ? ids.contains(userId) : groupIds != null && groupIds.stream().anyMatch(ids::contains)) {
					modes.add(mode);
					// Each mode is added at most once.
					break;
				}
			}
		}
		return modes;
	}

	/**
	 * Records the vote of the task's handler. followMode complete waits for every vote, direct ends the node once decided;
	 * a one-ticket handler (or a direct one asking for it with signDirect) decides alone. Returns true when the node ends
	 * with this task before everybody voted; the result is put into vars when the node ends.
	 */
	public boolean vote(IbpsTaskFinishCmd cmd, BpmTaskPo task, SignNodeDefine node, Map<String, Object> vars) {
		String action = cmd.getActionName();
		// Stored before counting, so this vote is in the count below.
		jdbcTemplate.update("INSERT INTO ibps_bpm_task_sign (ID_, INST_ID_, NODE_ID_, TASK_ID_, EXECUTOR_, VOTE_RESULT_, IS_ACTIVE_, VOTE_TIME_) VALUES (?,?,?,?,?,?,'Y',?)",
				UniqueIdUtil.getId(), task.getProcInstId(), task.getNodeId(), task.getId(), cmd.getCurUser(), action, new Date());
		List<String> votes = jdbcTemplate.queryForList("SELECT VOTE_RESULT_ FROM ibps_bpm_task_sign WHERE INST_ID_=? AND NODE_ID_=? AND IS_ACTIVE_='Y'",
				String.class, task.getProcInstId(), task.getNodeId());
		int total = ((Number) runtimeService.getVariable(task.getExecId(), "nrOfInstances")).intValue();
		// Instances still without a vote, never below zero.
		int left = Math.max(0, total - votes.size());
		boolean refuse = "refuse".equals(node.getDecideType());
		long counted = votes.stream().filter((refuse ? NodeStatus.OPPOSE : NodeStatus.AGREE).getKey()::equals).count();
		// Percent rounds up: voteAmount 60 of 5 instances needs 3, and 50 of 5 also needs 3.
		int need = "amount".equals(node.getVoteType()) ? node.getVoteAmount() : (int) Math.ceil(total * node.getVoteAmount() / 100.0);
		// True or false once decided, null while open. With decideType agree, need 3 of 5, 1 agree
		// and 2 left, 1 + 2 is not below 3, so still open.
		Boolean pass = counted >= need ? Boolean.valueOf(!refuse) : counted + left < need ? Boolean.valueOf(refuse) : null;
		List<PrivilegeMode> modes = getPrivilege(cmd.getCurUser(), PartyUtil.getPartyIds(cmd.getCurUser()), node, vars, null);
		// Abandon never decides alone; one-ticket always does, direct or all only with signDirect
		// 1.
		boolean alone = !NodeStatus.ABANDON.getKey().equals(action) && (modes.contains(PrivilegeMode.ONETICKET)
				|| "1".equals(cmd.getTransitVars("signDirect")) && (modes.contains(PrivilegeMode.ALL) || modes.contains(PrivilegeMode.DIRECT)));
		if (alone) {
			// A lone decision follows this vote: only agree passes.
			pass = NodeStatus.AGREE.getKey().equals(action);
		}
		// Early only while votes are outstanding and the node is decided, alone or under
		// followMode direct.
		boolean early = left > 0 && pass != null && (alone || "direct".equals(node.getFollowMode()));
		if (left == 0 || early) {
			vars.put(RESULT + task.getNodeId(), Boolean.TRUE.equals(pass) ? NodeStatus.AGREE.getKey() : NodeStatus.OPPOSE.getKey());
			// Votes are deactivated once decided, so a later run of this node in the instance
			// counts afresh.
			jdbcTemplate.update("UPDATE ibps_bpm_task_sign SET IS_ACTIVE_='N' WHERE INST_ID_=? AND NODE_ID_=?", task.getProcInstId(), task.getNodeId());
		}
		return early;
	}
}
