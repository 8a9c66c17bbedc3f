/*
 * Registers itself with the engine at startup for task creation, task completion, process start
 * and process completion, and routes each event to one handler. The handlers reach the platform
 * instance through the instId_ process variable, which started() writes on sub-process executions;
 * events tied to no platform record are skipped. created() writes the task, candidate, trail and
 * approval rows, which completed() later closes or removes by the engine task id. ended() hands
 * the instance to BpmInst.toHistory.
 */
package com.lc.ibps.bpmn.listener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.delegate.event.ActivitiEntityEvent;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * Keeps the platform's records in step with the engine, for instances started through the platform (process
 * variable instId_) and the sub-processes their call activities start: a created task gets its task row (id = engine
 * task id), candidates, trail step and pending approval; a completed task closes them with the action of the running
 * command; an ended instance moves with its approvals to history.
 */
@Component
public class BpmEventListener implements ActivitiEventListener {
	/**
	 * Name of the process variable that links an engine execution to its platform instance row.
	 */
	public static final String INST_ID = "instId_";
	@Resource
	@Lazy
	private RuntimeService runtimeService;
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private BpmIdentityService bpmIdentityService;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	@Lazy
	private BpmInst bpmInst;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Resource
	private BpmExecRepository bpmExecRepository;
	@Resource
	private JdbcTemplate jdbcTemplate;

	@PostConstruct
	public void register() {
		// onEvent treats any type other than the first three as process completion, so this list
		// and that dispatch must change together.
		runtimeService.addEventListener(this, ActivitiEventType.TASK_CREATED, ActivitiEventType.TASK_COMPLETED, ActivitiEventType.PROCESS_COMPLETED,
				ActivitiEventType.PROCESS_STARTED);
	}

	@Override
	public void onEvent(ActivitiEvent event) {
		Object entity = event instanceof ActivitiEntityEvent ? ((ActivitiEntityEvent) event).getEntity() : null;
		if (event.getType() == ActivitiEventType.TASK_CREATED) {
			created((TaskEntity) entity);
		} else if (event.getType() == ActivitiEventType.TASK_COMPLETED) {
			completed((TaskEntity) entity);
		} else if (event.getType() == ActivitiEventType.PROCESS_STARTED) {
			started((ExecutionEntity) entity);
		} else {
			// Reached by PROCESS_COMPLETED, the only other registered type; the entity may be null
			// here.
			ended(entity, event.getProcessInstanceId());
		}
	}

	@Override
	public boolean isFailOnException() {
		// Returning true lets an exception in a handler propagate into the engine operation, so
		// the engine step fails rather than leaving the platform rows out of step.
		return true;
	}

	private BpmInstPo inst(Object entity) {
		// A missing variable, or an entity that is not a variable scope, yields null; task and
		// execution scopes also find the variable on their parent executions.
		Object id = entity instanceof VariableScope ? ((VariableScope) entity).getVariable(INST_ID) : null;
		return id == null ? null : bpmInstRepository.get(id.toString());
	}

	// a sub-process a call activity started gets its platform instance under the parent's
	private void started(ExecutionEntity execution) {
		// Only a start under a super execution (a call activity) whose parent has a platform
		// instance gets a row; top-level starts are left alone.
		BpmInstPo parent = execution.getSuperExecution() == null ? null : inst(execution.getSuperExecution());
		String id = parent == null ? null : bpmInst.createSub(parent, execution.getProcessDefinitionId(), execution.getId());
		if (id != null) {
			// When createSub returns null the variable stays unset, and created() then ignores the
			// sub-process's tasks.
			execution.setVariable(INST_ID, id);
		}
	}

	private void created(TaskEntity task) {
		BpmInstPo inst = inst(task);
		if (inst == null) {
			return;
		}
		// The node may be null; the trail step then records a user task and no sign batch is set.
		IBpmNodeDefine node = bpmDefineReader.getNode(inst.getProcDefId(), task.getTaskDefinitionKey());
		Date now = new Date();
		BpmTaskPo po = new BpmTaskPo();
		// The row id equals the engine task id, so completed() finds the row from the engine task.
		po.setId(task.getId());
		po.setTaskId(task.getId());
		po.setName(task.getName());
		po.setSubject(inst.getSubject());
		po.setProcInstId(inst.getId());
		po.setProcDefId(inst.getProcDefId());
		po.setProcDefKey(inst.getProcDefKey());
		po.setProcDefName(inst.getProcDefName());
		po.setBpmnInstId(task.getProcessInstanceId());
		po.setBpmnDefId(task.getProcessDefinitionId());
		po.setExecId(task.getExecutionId());
		po.setNodeId(task.getTaskDefinitionKey());
		po.setParentId(task.getParentTaskId());
		po.setPriority(task.getPriority());
		po.setDueTime(task.getDueDate());
		po.setSuspendState(1);
		po.setStatus(NodeStatus.PENDING.getKey());
		po.setCreateTime(now);
		// a task the engine assigned (an instance of a multi-instance task, activiti:assignee) is that user's
		List<BpmIdentity> users = StringUtil.isNotEmpty(task.getAssignee()) ? List.of(new BpmIdentity(task.getAssignee(), PartyUtil.getUserName(task.getAssignee()), BpmIdentity.TYPE_USER, null))
				: bpmIdentityService.findByDefIdNodeIdData(inst.getCreateBy(), inst.getProcDefId(), inst.getId(), po.getNodeId(), false, false);
		// Only a single user identity becomes the assignee; two users, or one group, leave it
		// empty, while each identity still gets a candidate row.
		if (users.size() == 1 && BpmIdentity.TYPE_USER.equals(users.get(0).getType())) {
			po.setAssigneeId(users.get(0).getId());
		}
		bpmTaskRepository.create(po);
		List<QualifiedExecutor> executors = new ArrayList<>();
		for (BpmIdentity user : users) {
			BpmTaskAssignPo assign = new BpmTaskAssignPo();
			assign.setTaskId(po.getId());
			assign.setProcInstId(inst.getId());
			// Group identities keep their group type.
			assign.setType(BpmIdentity.TYPE_USER.equals(user.getType()) ? BpmIdentity.TYPE_USER : user.getGroupType());
			assign.setExecutor(user.getId());
			bpmTaskAssignRepository.create(assign);
			executors.add(new QualifiedExecutor(user.getId(), user.getName(), assign.getType()));
		}

		// The engine instance's last ended step becomes the parent of this step, chaining the
		// trail; the first step has no parent.
		BpmExecPo last = bpmExecRepository.getLastEnded(task.getProcessInstanceId());
		BpmExecPo exec = new BpmExecPo();
		exec.setProcInstId(inst.getId());
		exec.setBpmnInstId(task.getProcessInstanceId());
		exec.setProcDefId(inst.getProcDefId());
		exec.setNodeId(po.getNodeId());
		exec.setNodeName(task.getName());
		exec.setNodeType((node == null || node.getType() == null ? NodeType.USERTASK : node.getType()).getKey());
		exec.setTaskId(task.getId());
		exec.setParentId(last == null ? null : last.getId());
		exec.setStatus(NodeStatus.PENDING.getKey());
		exec.setCreateTime(now);
		bpmExecRepository.create(exec);
		bpmExecRepository.link(exec);

		// the approvals of one round of a sign node share a batch: the id of the round's multi-instance execution
		ExecutionEntity round = node != null && node.getType() == NodeType.SIGNTASK ? task.getExecution() : null;
		// In a parallel round each task runs on a concurrent child execution, so the round is its
		// parent; otherwise the task's own execution is the round. Non-sign nodes get no batch.
		String batch = round == null ? null : round.isConcurrent() ? round.getParentId() : round.getId();
		// This pending approval row is the one completed() fills in, matched by task id and an
		// empty completion time.
		jdbcTemplate.update("INSERT INTO ibps_bpm_approval (ID_, PROC_DEF_ID_, PROC_INST_ID_, BPMN_INST_ID_, TASK_ID_, NODE_ID_, NODE_NAME_, QUALIFIED_EXECUTOR_,"
				+ " STATUS_, BATCH_, CREATE_TIME_) VALUES (?,?,?,?,?,?,?,?,?,?,?)", UniqueIdUtil.getId(), inst.getProcDefId(), inst.getId(), task.getProcessInstanceId(),
				task.getId(), po.getNodeId(), task.getName(), JacksonUtil.toJsonString(executors), NodeStatus.PENDING.getKey(), batch, now);
	}

	// the action and opinion come from the command of the running action, else "agree"
	private void completed(TaskEntity task) {
		BpmTaskPo po = bpmTaskRepository.get(task.getId());
		if (po == null) {
			return;
		}
		// The command is looked up by the task's platform instance id.
		ActionCmd cmd = BpmnContextUtil.getThreadCmd(po.getProcInstId());
		String action = cmd == null || StringUtil.isEmpty(cmd.getActionName()) ? NodeStatus.AGREE.getKey() : cmd.getActionName();
		String opinion = cmd instanceof IbpsTaskFinishCmd ? ((IbpsTaskFinishCmd) cmd).getApprovalOpinion() : null;
		User user = ContextUtil.getCurrentUser();
		Date now = new Date();
		// Milliseconds since the task row was created: created at 1,000 and completed at 61,000
		// gives 60,000. A missing create time gives 0.
		long duration = po.getCreateTime() == null ? 0 : now.getTime() - po.getCreateTime().getTime();
		// Only the task's still-open approval is closed; with no current user, the auditor fields
		// stay null.
		jdbcTemplate.update("UPDATE ibps_bpm_approval SET AUDITOR_=?, AUDITOR_NAME_=?, OPINION_=?, STATUS_=?, COMPLETE_TIME_=?, DUR_MS_=? WHERE TASK_ID_=? AND COMPLETE_TIME_ IS NULL",
				user == null ? null : user.getUserId(), user == null ? null : user.getFullname(), opinion, action, now, duration, task.getId());
		BpmExecPo exec = bpmExecRepository.getByTaskId(task.getId());
		if (exec != null) {
			exec.setStatus(action);
			exec.setEndTime(now);
			bpmExecRepository.update(exec);
		}
		// Once closed, the candidates and the task row are removed, so a later getForAction
		// reports the task as missing.
		bpmTaskAssignRepository.removeByTask(task.getId());
		bpmTaskRepository.remove(task.getId());
	}

	private void ended(Object execution, String bpmnInstId) {
		BpmInstPo inst = inst(execution);
		// When the entity is null or carries no variable, the instance is found by its engine
		// instance id instead.
		inst = inst != null ? inst : bpmInstRepository.getByBpmnInstId(bpmnInstId);
		if (inst == null) {
			return;
		}
		// The engine instance id is passed so the history row records it.
		bpmInst.toHistory(inst.getId(), ProcInstStatus.STATUS_END.getKey(), bpmnInstId);
	}
}
