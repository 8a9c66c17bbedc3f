package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.activiti.engine.ManagementService;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.cmd.CompleteTaskCmd;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmExecUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;

/**
 * Handles tasks. Checks in this order: the task exists, is not suspended, is not locked by another user, the user may
 * handle it (super, candidate; for revoke: the handler of the previous node). Then the posted data is merged into the
 * instance's business data and the action runs: save keeps the task open (with the opinion); revoke gives the work back
 * to the previous node's handler; agree, oppose and abandon complete the task (a sign node counts the vote, a select or
 * free jump goes to the destination); any action starts the trigger flows configured for it on the node (custom: for
 * its alias, and the task stays open). The listener records approvals and trail with the command's action.
 */
@Service
public class BpmTaskActionServiceImpl implements BpmTaskActionService {
	private static final CmdWorker WORKER = new CmdWorker(BpmTaskActionServiceImpl.class, "异步处理任务失败");
	/**
	 * The variable backHand_<node> holds the node that a task of <node> returns to when completed.
	 */
	private static final String BACK = "backHand_";
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTask bpmTask;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmExecRepository bpmExecRepository;
	@Resource
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private BpmIdentityService bpmIdentityService;
	@Resource
	@Lazy
	private BpmIdentityExtractService bpmIdentityExtractService;
	@Resource
	@Lazy
	private BpmBoService bpmBoService;
	@Resource
	@Lazy
	private BpmProcInstService bpmProcInstService;
	@Resource
	@Lazy
	private SignServiceImpl signService;
	@Autowired
	@Lazy
	private IBoInstanceService boInstanceService;
	@Resource
	@Lazy
	private TaskService taskService;
	@Resource
	@Lazy
	private ManagementService managementService;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private PlatformTransactionManager transactionManager;

	@Override
	public void finishTask(IbpsTaskFinishCmd cmd) { finish(cmd, Collections.singletonList(cmd.getTaskId())); }

	@Override
	public void finishTaskAsync(IbpsTaskFinishCmd cmd) { WORKER.run(cmd, cmd.getServletRequestAttributes(), () -> finishTask(cmd)); }

	// all or none
	@Override
	public void finishTasks(IbpsTaskFinishCmd cmd) {
		// A comma list with blanks dropped: "a, ,b" gives a and b.
		finish(cmd, Arrays.stream(cmd.getTaskIds().split(",")).map(String::trim).filter(StringUtil::isNotEmpty).collect(Collectors.toList()));
	}

	@Override
	public void finishTasksAsync(IbpsTaskFinishCmd cmd) { WORKER.run(cmd, cmd.getServletRequestAttributes(), () -> finishTasks(cmd)); }

	private void finish(IbpsTaskFinishCmd cmd, List<String> taskIds) {
		// One transaction for all tasks. The same command is reused with its taskId reset, so
		// transit variables an earlier task added are still present for the next.
		new TransactionTemplate(transactionManager).executeWithoutResult(s -> taskIds.forEach(id -> {
			cmd.setTaskId(id);
			finish(cmd);
		}));
	}

	private void finish(IbpsTaskFinishCmd cmd) {
		// An empty action means agree. It is written back because the listener reads the command's
		// action.
		String action = StringUtil.isEmpty(cmd.getActionName()) ? NodeStatus.AGREE.getKey() : cmd.getActionName();
		cmd.setActionName(action);
		BpmTaskPo task = check(cmd, ActionType.REVOKE.getKey().equals(action));
		BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
		cmd.setInstId(inst.getId());
		// Registered under the instance id for the listener. The finally block removes it even
		// when the action fails.
		BpmnContextUtil.setActionCmd(cmd);
		try {
			// Data is merged before any action, save included, so triggers and the engine run
			// against the merged data.
			saveData(cmd, inst);
			if (NodeStatus.SAVE.getKey().equals(action)) {
				if (StringUtil.isNotEmpty(cmd.getApprovalOpinion())) {
					// Only this task's open approval gets the opinion. Completed ones are left as
					// they are.
					jdbcTemplate.update("UPDATE ibps_bpm_approval SET OPINION_=?, AUDITOR_=?, AUDITOR_NAME_=? WHERE TASK_ID_=? AND COMPLETE_TIME_ IS NULL",
							cmd.getApprovalOpinion(), cmd.getCurUser(), cmd.getCurUserName(), task.getId());
				}
			} else if (ActionType.REVOKE.getKey().equals(action)) {
				revoke(cmd, task);
			} else if (action.startsWith(ActionType.REJECT.getKey())) {
				// Trigger flows start before the jump, inside the same transaction.
				trigger(cmd, task);
				reject(cmd, task);
			} else {
				trigger(cmd, task);
				// A custom action only starts its flows. The task stays open.
				if (!ActionType.CUSTOM.getKey().equals(action)) {
					complete(cmd, task, inst);
				}
			}
		} finally {
			BpmnContextUtil.removeActionCmd(inst.getId());
		}
	}

	private BpmTaskPo check(IbpsTaskFinishCmd cmd, boolean revoke) {
		BpmTaskPo task = bpmTask.getForAction(cmd.getTaskId(), cmd.getCurUser());
		Map<String, Object> prev = revoke ? previous(task) : null;
		// A super user passes every check. For revoke, the user must be the auditor of the
		// previous step's approval; for any other action, a handler of the task.
		if (!cmd.isSuperUser() && !(revoke ? prev != null && cmd.getCurUser().equals(prev.get("AUDITOR_")) : BpmPermissionUtil.isHandler(task, cmd.getCurUser()))) {
			throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.validatePression"));
		}
		return task;
	}

	// the approval of the step the task followed: NODE_ID_, AUDITOR_; null when none
	private Map<String, Object> previous(BpmTaskPo task) {
		// Follows the task's exec row to its parent exec, then to that task's approval. With
		// several rows, the first returned is used.
		List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT a.NODE_ID_, a.AUDITOR_ FROM ibps_bpm_exec e JOIN ibps_bpm_exec p ON p.ID_=e.PARENT_ID_"
				+ " JOIN ibps_bpm_approval a ON a.TASK_ID_=p.TASK_ID_ WHERE e.TASK_ID_=?", task.getId());
		return rows.isEmpty() ? null : rows.get(0);
	}

	private void saveData(IbpsTaskFinishCmd cmd, BpmInstPo inst) {
		if (StringUtil.isBlank(cmd.getBusData()) || !BpmCmdVariableUtil.isSaveBusinessData(cmd)) {
			return;
		}
		DataObjectModel data = bpmBoService.getDataObjectModelByInst(inst);
		// Without a data object for the instance, the posted data is not stored.
		if (data != null) {
			data.setNewData(cmd.getBusData());
			APIResult<String> saved = boInstanceService.mergeDataObject(data);
			if (!saved.isSuccess()) {
				throw new NotRequiredI18nException(saved.getState(), saved.getCause());
			}
		}
	}

	// the previous node's handler takes the work back while the node's tasks are untouched (no lock, saved opinion or vote);
	// backHandMode direct: completing that task returns here
	private void revoke(IbpsTaskFinishCmd cmd, BpmTaskPo task) {
		Map<String, Object> prev = previous(task);
		if (prev == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "没有可撤回的上一节点");
		}
		Integer touched = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ibps_bpm_tasks t WHERE t.PROC_INST_ID_=? AND t.NODE_ID_=? AND (t.LOCK_USER_ IS NOT NULL"
				+ " OR EXISTS (SELECT 1 FROM ibps_bpm_approval a WHERE a.TASK_ID_=t.ID_ AND a.COMPLETE_TIME_ IS NULL AND a.OPINION_ IS NOT NULL))"
				+ " OR EXISTS (SELECT 1 FROM ibps_bpm_task_sign s WHERE s.INST_ID_=t.PROC_INST_ID_ AND s.NODE_ID_=t.NODE_ID_ AND s.IS_ACTIVE_='Y')",
				Integer.class, task.getProcInstId(), task.getNodeId());
		if (touched != null && touched > 0) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "任务已被处理，不能撤回");
		}
		// A given destination overrides the previous node.
		String dest = StringUtil.isNotEmpty(cmd.getDestination()) ? cmd.getDestination() : (String) prev.get("NODE_ID_");
		Map<String, List<BpmIdentity>> users = new HashMap<>();
		// Only the revoking user gets the new task at dest.
		users.put(dest, List.of(new BpmIdentity(cmd.getCurUser(), cmd.getCurUserName(), BpmIdentity.TYPE_USER, null)));
		cmd.addTransitVars(BpmIdentityServiceImpl.NODE_USERS, users);
		Map<String, Object> vars = new HashMap<>();
		// A null value clears any earlier return target of dest.
		vars.put(BACK + dest, "direct".equals(cmd.getBackHandMode()) ? task.getNodeId() : null);
		// endMulti is true, so sibling tasks of a multi-instance node are dropped with this one.
		jump(task, dest, vars, true);
	}

	// the flows configured on the node for the action (a custom action: its alias), started by the user with the posted data
	@SuppressWarnings("unchecked")
	private void trigger(IbpsTaskFinishCmd cmd, BpmTaskPo task) {
		// A custom action matches flows by its alias.
		String action = ActionType.CUSTOM.getKey().equals(cmd.getActionName()) ? cmd.getActionAlias() : cmd.getActionName();
		for (BpmTrigerFlowPo flow : bpmTrigerFlowRepository.findByDefIdAndNodeId(task.getProcDefId(), task.getNodeId())) {
			// Flows without an action never start.
			if (flow.getAction() != null && flow.getAction().equals(action)) {
				IbpsProcInstCmd start = new IbpsProcInstCmd();
				start.setFlowKey(flow.getTrigerFlowKey());
				start.setCurUser(cmd.getCurUser());
				start.setCurUserName(cmd.getCurUserName());
				start.setBusData(cmd.getBusData());
				// bpm_trigger_users_ is a map from node id to users. It becomes the started flow's
				// node users.
				Object users = cmd.getTransitVars("bpm_trigger_users_");
				if (users != null) {
					start.addTransitVars(BpmIdentityServiceImpl.NODE_USERS, (Map<String, List<BpmIdentity>>) users);
				}
				bpmProcInstService.startProcInst(start);
			}
		}
	}

	private void complete(IbpsTaskFinishCmd cmd, BpmTaskPo task, BpmInstPo inst) {
		Map<String, Object> vars = new HashMap<>(cmd.getVariables());
		vars.remove(BpmCmdVariableUtil.IS_SAVE_BUSINESS_DATA);
		String dest = StringUtil.isEmpty(cmd.getDestination()) ? null : cmd.getDestination();
		IBpmNodeDefine node = signUsers(task, inst, dest, vars);
		// Only a sign node votes. endSign is true when the vote ends the node.
		boolean endSign = node instanceof SignNodeDefine && signService.vote(cmd, task, (SignNodeDefine) node, vars);
		// A return to a rejecting node happens only without a destination, and for a sign node
		// only once vars hold its result under SignServiceImpl.RESULT + node id.
		String back = dest == null && (!(node instanceof SignNodeDefine) || vars.containsKey(SignServiceImpl.RESULT + task.getNodeId())) ? back(cmd, task, vars) : null;
		// An explicit target or a decided vote ends the node's other multi-instance tasks.
		jump(task, back != null ? back : dest, vars, endSign || dest != null || back != null);
	}

	// a first node's task completed at the start (skipFirstNode) as an agree does: to dest (a select jump), else on by the model
	public void skip(BpmInstPo inst, String taskId, String dest) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		Map<String, Object> vars = new HashMap<>();
		// Sign-node users are set before the jump, so a next sign node gets its collection.
		signUsers(task, inst, dest, vars);
		jump(task, dest, vars, dest != null);
	}

	// the task's node; the users of the sign nodes that may come next (dest, else the nodes after the task's) go into vars
	private IBpmNodeDefine signUsers(BpmTaskPo task, BpmInstPo inst, String dest, Map<String, Object> vars) {
		IBpmNodeDefine node = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		IBpmNodeDefine target = dest == null ? null : bpmDefineReader.getNode(task.getProcDefId(), dest);
		// A destination must exist in the definition; otherwise the action fails before the engine
		// is called.
		if (dest != null && target == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "目标节点【" + dest + "】不存在");
		}
		// With a destination, only that node is prepared; otherwise every node after the task's.
		signUsers(task, inst, target != null ? List.of(target) : node.getOutgoingNodeList(), vars);
		return node;
	}

	/**
	 * reject (to the chosen earlier node, else the nearest), rejectToPrevious (the nearest), rejectToStart (the first node):
	 * a jump to a node of the trail lying before this one (rejectSection narrows reject and rejectToPrevious), whose task
	 * goes to the users who handled it there. backHandMode direct: completing that task returns here.
	 */
	private void reject(IbpsTaskFinishCmd cmd, BpmTaskPo task) {
		NodeAttributes attrs = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId()).getLocalProperties();
		// Compared case-insensitively, as is section below.
		if ("forbidden".equalsIgnoreCase(attrs.getRejectType())) {
			throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
		}
		// Distinct node ids of the trail before this node. The first is the nearest one.
		List<String> earlier = BpmExecUtil.getHistoryListBpmNodeDefine(bpmExecRepository.getByTaskId(task.getId()), task.getProcDefId(), task.getNodeId(), "pre")
				.stream().map(IBpmNodeDefine::getNodeId).distinct().collect(Collectors.toList());
		String dest;
		if (ActionType.REJECT_TO_START.getKey().equals(cmd.getActionName())) {
			BpmUtil.validationBetweenParallelOrInclusiveGateway(task.getId());
			// The first node counts only if the trail passed it.
			dest = bpmDefineReader.findStartNode(task.getProcDefId()).stream().map(IBpmNodeDefine::getNodeId).filter(earlier::contains).findFirst().orElse(null);
		} else {
			if ("section".equalsIgnoreCase(attrs.getRejectType()) && StringUtil.isNotBlank(attrs.getRejectSection())) {
				// Ids are compared without trimming, so a section must list them without spaces:
				// "a, b" never matches b.
				earlier.retainAll(Arrays.asList(attrs.getRejectSection().split(",")));
			}
			boolean chosen = ActionType.REJECT.getKey().equals(cmd.getActionName()) && StringUtil.isNotEmpty(cmd.getDestination());
			// Only a plain reject may choose its destination. rejectToPrevious always takes the
			// nearest.
			dest = chosen ? cmd.getDestination() : earlier.isEmpty() ? null : earlier.get(0);
		}
		// A chosen destination outside the trail, or outside the section, is refused.
		if (dest == null || !earlier.contains(dest)) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), dest == null ? "没有可驳回的节点" : "不能驳回到节点【" + dest + "】");
		}
		Map<String, Object> vars = new HashMap<>(cmd.getVariables());
		vars.remove(BpmCmdVariableUtil.IS_SAVE_BUSINESS_DATA);
		vars.put(BACK + dest, "direct".equals(cmd.getBackHandMode()) ? task.getNodeId() : null);
		// Runs before the jump, so the node-users transit variable is in place when the engine
		// assigns the new task.
		handlers(cmd, task, dest, vars);
		jump(task, dest, vars, true);
	}

	// the node a task of this node was rejected from with backHandMode direct (then cleared), for the users who handled it
	private String back(IbpsTaskFinishCmd cmd, BpmTaskPo task, Map<String, Object> vars) {
		Object back = taskService.getVariable(task.getId(), BACK + task.getNodeId());
		if (back == null) {
			return null;
		}
		// Written as null with this completion, so later completions follow the model again.
		vars.put(BACK + task.getNodeId(), null);
		handlers(cmd, task, back.toString(), vars);
		return back.toString();
	}

	// the users who handled the node in the instance get its next tasks (a sign node: one each); none: its user rules
	private void handlers(IbpsTaskFinishCmd cmd, BpmTaskPo task, String nodeId, Map<String, Object> vars) {
		// One row per auditor, excluding pending and revoke rows. MAX picks one name when an
		// auditor has several.
		List<BpmIdentity> users = jdbcTemplate.query("SELECT AUDITOR_, MAX(AUDITOR_NAME_) FROM ibps_bpm_approval WHERE PROC_INST_ID_=? AND NODE_ID_=? AND AUDITOR_ IS NOT NULL"
				+ " AND STATUS_ NOT IN (?,?) GROUP BY AUDITOR_", (rs, i) -> new BpmIdentity(rs.getString(1), rs.getString(2), BpmIdentity.TYPE_USER, null),
				task.getProcInstId(), nodeId, NodeStatus.PENDING.getKey(), ActionType.REVOKE.getKey());
		// Nobody found: no transit variable is set, so the node's rules decide.
		if (users.isEmpty()) {
			return;
		}
		Map<String, List<BpmIdentity>> chosen = new HashMap<>();
		chosen.put(nodeId, users);
		cmd.addTransitVars(BpmIdentityServiceImpl.NODE_USERS, chosen);
		ActivityImpl act = activity(task.getBpmnDefId(), nodeId);
		if (act != null && act.getActivityBehavior() instanceof MultiInstanceActivityBehavior) {
			// A multi-instance node gets these user ids as its collection, one task each.
			vars.put(collection(act), users.stream().map(BpmIdentity::getId).collect(Collectors.toList()));
		}
	}

	// the users of the sign nodes that may come next (chosen in nodeUsers, else their rules) into their collection variables
	private void signUsers(BpmTaskPo task, BpmInstPo inst, List<IBpmNodeDefine> nodes, Map<String, Object> vars) {
		for (IBpmNodeDefine n : BpmDefineReaderImpl.behindGateways(nodes)) {
			// Only sign nodes get a collection variable.
			if (n.getType() == NodeType.SIGNTASK) {
				List<BpmIdentity> who = bpmIdentityService.findByDefIdNodeIdData(inst.getCreateBy(), inst.getProcDefId(), inst.getId(), n.getNodeId(), false, false);
				vars.put(collection(activity(task.getBpmnDefId(), n.getNodeId())),
						bpmIdentityExtractService.extractUser(who).stream().map(u -> u.get("id")).collect(Collectors.toList()));
			}
		}
	}

	private static String collection(ActivityImpl activity) {
		Object b = activity == null ? null : activity.getActivityBehavior();
		if (b instanceof MultiInstanceActivityBehavior) {
			MultiInstanceActivityBehavior mi = (MultiInstanceActivityBehavior) b;
			if (mi.getCollectionVariable() != null) {
				return mi.getCollectionVariable();
			}
			if (mi.getCollectionExpression() != null) {
				// An expression "${users}" yields the variable name "users".
				return mi.getCollectionExpression().getExpressionText().replaceAll("^\\$\\{|\\}$", "").trim();
			}
		}
		// The fallback name when the activity has no collection.
		return "signUsers";
	}

	// the activity of the engine's cached definition (the one running instances use)
	private ActivityImpl activity(String bpmnDefId, String nodeId) {
		// The deployment cache's object is shared by every instance of that definition in this
		// engine.
		return managementService.executeCommand(ctx -> Context.getProcessEngineConfiguration().getDeploymentManager().findDeployedProcessDefinitionById(bpmnDefId).findActivity(nodeId));
	}

	/**
	 * Completes the task in one engine command. With dest the activity's outgoing transitions are set aside for a
	 * temporary one to dest; with endMulti a multi-instance activity ends with this task (its other tasks are dropped).
	 * The cached definition is shared: changed under its lock and restored. Rows of dropped tasks are removed after.
	 */
	private void jump(BpmTaskPo task, String dest, Map<String, Object> vars, boolean endMulti) {
		ActivityImpl act = activity(task.getBpmnDefId(), task.getNodeId());
		ActivityImpl target = dest == null ? null : activity(task.getBpmnDefId(), dest);
		if (dest != null && target == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "目标节点【" + dest + "】不存在");
		}
		MultiInstanceActivityBehavior mi = endMulti && act.getActivityBehavior() instanceof MultiInstanceActivityBehavior
				? (MultiInstanceActivityBehavior) act.getActivityBehavior() : null;
		// Locks the shared cached activity, so two completions on it in this JVM never see each
		// other's temporary changes.
		synchronized (act) {
			managementService.executeCommand(ctx -> {
				List<PvmTransition> out = act.getOutgoingTransitions();
				// A copy taken to restore the live list afterwards.
				List<PvmTransition> saved = new ArrayList<>(out);
				Expression condition = mi == null ? null : mi.getCompletionConditionExpression();
				TransitionImpl temp = null;
				try {
					if (target != null) {
						// The live list is cleared so the temporary transition is the only way
						// out.
						out.clear();
						temp = act.createOutgoingTransition();
						temp.setDestination(target);
					}
					if (mi != null) {
						// ${true} ends the multi-instance with this completion, dropping its other
						// tasks.
						mi.setCompletionConditionExpression(Context.getProcessEngineConfiguration().getExpressionManager().createExpression("${true}"));
					}
					new CompleteTaskCmd(task.getId(), vars).execute(ctx);
				} finally {
					if (temp != null) {
						out.clear();
						out.addAll(saved);
						// setDestination also listed temp among the target's incoming transitions.
						// It is removed so the cached definition is as before.
						target.getIncomingTransitions().remove(temp);
					}
					if (mi != null) {
						mi.setCompletionConditionExpression(condition);
					}
				}
				return null;
			});
		}
		// Rows whose engine task is gone include the completed task and any dropped siblings.
		// Their open approvals, assignments and rows are removed, and their exec rows are marked
		// skip.
		for (BpmTaskPo gone : bpmTaskRepository.findByInst(task.getProcInstId())) {
			if (taskService.createTaskQuery().taskId(gone.getId()).count() == 0) {
				jdbcTemplate.update("DELETE FROM ibps_bpm_approval WHERE TASK_ID_=? AND COMPLETE_TIME_ IS NULL", gone.getId());
				jdbcTemplate.update("UPDATE ibps_bpm_exec SET STATUS_=?, END_TIME_=? WHERE TASK_ID_=? AND END_TIME_ IS NULL", "skip", new Date(), gone.getId());
				bpmTaskAssignRepository.removeByTask(gone.getId());
				bpmTaskRepository.remove(gone.getId());
			}
		}
	}
}
