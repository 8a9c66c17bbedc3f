/*
 * Starts process instances and saves drafts. save resolves the definition, creates or reuses the
 * instance row, and stores business data through the form service. It then fills in the subject
 * and status. For a start, start links the business key, launches the engine instance with the
 * derived variables, and optionally completes the first node's tasks. Each public entry point runs
 * inside a transaction and clears the thread's command afterwards. Suspend and recover switch the
 * engine instance and then mirror that state in the instance and task tables.
 */
package com.lc.ibps.bpmn.service.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.listener.BpmEventListener;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;

/**
 * Starts instances (and saves drafts): the instance row, the business data through the form server, the
 * business-key link, then the engine instance, whose tasks the event listener writes down.
 */
@Service
public class BpmProcInstServiceImpl implements BpmProcInstService {
	/**
	 * Runs the async variants, passing along the request attributes chosen in async.
	 */
	private static final CmdWorker WORKER = new CmdWorker(BpmProcInstServiceImpl.class, "异步处理流程实例失败");
	/**
	 * Matches a "{name}" placeholder in a subject rule. Group 1 is the text between the braces.
	 */
	private static final Pattern FIELD = Pattern.compile("\\{([^}]+)\\}");
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private BpmDefineService bpmDefineService;
	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmBusRelRepository bpmBusRelRepository;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	@Lazy
	private IBoInstanceService boInstanceService;
	@Resource
	@Lazy
	private RuntimeService runtimeService;
	@Resource
	@Lazy
	private TaskService taskService;
	@Resource
	@Lazy
	private BpmTaskActionServiceImpl bpmTaskActionService;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private PlatformTransactionManager transactionManager;

	@Override
	public IBpmProcInst saveDraft(ProcInstCmd cmd) { return inTransaction(cmd, () -> save(cmd, true)); }

	@Override
	public void saveDraftAsync(ProcInstCmd cmd) { async(cmd, () -> saveDraft(cmd)); }

	@Override
	public IBpmProcInst startProcInst(ProcInstCmd cmd) { return inTransaction(cmd, () -> save(cmd, false)); }

	// all or none
	@Override
	public void startProcInst(List<ProcInstCmd> cmds) {
		// Each startProcInst opens its own TransactionTemplate. With Spring's default propagation
		// those join this outer transaction, so one failure rolls back every start in the list.
		new TransactionTemplate(transactionManager).executeWithoutResult(s -> cmds.forEach(this::startProcInst));
	}

	@Override
	public void startProcInstAsync(ProcInstCmd cmd) { async(cmd, () -> startProcInst(cmd)); }

	// running or draft, else ended
	@Override
	public IBpmProcInst getProcInst(String instId) { return bpmInstRepository.getWithHistory(instId); }

	@Override
	public IBpmProcInst getProcInstByBpmnInst(String bpmnInstId) { return bpmInstRepository.getByBpmnInstId(bpmnInstId); }

	@Override
	public void suspendProcInst(String bpmnInstId) { suspend(bpmnInstId, true); }

	@Override
	public void recoverProcInst(String bpmnInstId) { suspend(bpmnInstId, false); }

	// ids: task ids (comma list), their instances are suspended
	@Override
	public void batchSuspendProcInst(String ids) { suspendByTasks(ids, true); }

	@Override
	public void batchRecoverProcInst(String ids) { suspendByTasks(ids, false); }

	// each instance once, though several of its tasks are given
	private void suspendByTasks(String taskIds, boolean suspend) {
		Set<String> insts = new LinkedHashSet<>();
		for (String taskId : taskIds.split(",")) {
			BpmTaskPo task = bpmTaskRepository.get(taskId.trim());
			if (task != null) {
				insts.add(task.getBpmnInstId());
			}
		}
		// The set de-duplicates instances. For example, two tasks of the same instance cause one
		// suspend call.
		insts.forEach(id -> suspend(id, suspend));
	}

	/**
	 * The engine is switched first. The instance STATUS_ and the tasks' SUSPEND_STATE_ (2
	 * suspended, 1 active) are then set to match.
	 */
	private void suspend(String bpmnInstId, boolean suspend) {
		if (suspend) {
			runtimeService.suspendProcessInstanceById(bpmnInstId);
		} else {
			runtimeService.activateProcessInstanceById(bpmnInstId);
		}
		ProcInstStatus status = suspend ? ProcInstStatus.STATUS_SUSPEND : ProcInstStatus.STATUS_RUNNING;
		jdbcTemplate.update("UPDATE ibps_bpm_inst SET STATUS_=? WHERE BPMN_INST_ID_=?", status.getKey(), bpmnInstId);
		jdbcTemplate.update("UPDATE ibps_bpm_tasks SET SUSPEND_STATE_=? WHERE BPMN_INST_ID_=?", suspend ? 2 : 1, bpmnInstId);
	}

	/**
	 * Whether the work returns or throws, the finally block drops the thread's command for this
	 * instance. A later call on the same thread therefore never sees a stale command.
	 */
	private BpmInstPo inTransaction(ProcInstCmd cmd, Supplier<BpmInstPo> work) {
		try {
			return new TransactionTemplate(transactionManager).execute(s -> work.get());
		} finally {
			BpmnContextUtil.removeActionCmd(cmd.getInstId());
		}
	}

	// the command's request attributes, else the caller's
	private void async(ProcInstCmd cmd, Runnable work) {
		WORKER.run(cmd, cmd.getServletRequestAttributes() != null ? cmd.getServletRequestAttributes() : RequestContextHolder.getRequestAttributes(), work);
	}

	/**
	 * This is the shared path for draft and start. The draft flag selects the status, the publish
	 * check, and whether the engine starts.
	 */
	private BpmInstPo save(ProcInstCmd cmd, boolean draft) {
		// The definition is looked up by its id when one is given, otherwise by its flow key.
		IBpmDefine def = StringUtil.isNotEmpty(cmd.getProcDefId()) ? bpmDefineService.getBpmDefinitionByDefId(cmd.getProcDefId())
				: bpmDefineService.getBpmDefinitionByDefKey(cmd.getFlowKey(), false);
		if (def == null) {
			String key = StringUtil.isNotEmpty(cmd.getProcDefId()) ? cmd.getProcDefId() : cmd.getFlowKey();
			throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST.getText(), key));
		}
		// A definition whose status is the suspended key cannot be drafted or started.
		if (ProcInstStatus.STATUS_SUSPEND.getKey().equals(def.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getText(), def.getName()));
		}
		String defId = def.getDefId();
		BpmDefinePo defPo = bpmDefineRepository.get(defId);
		// A draft may be saved for an unpublished definition. A start needs a deployed engine
		// definition id.
		if (!draft && (defPo == null || StringUtil.isEmpty(defPo.getBpmnDefId()))) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义【" + def.getName() + "】未发布");
		}
		BpmProcExtendDefine ext = bpmDefineReader.<BpmProcExtendDefine>getBpmProcDefine(defId).getBpmProcExtendDefine();
		// An instance id that matches a row reuses it, for example when a draft is submitted. An
		// unknown id is kept as the id of the new row, and no id gets a generated one.
		BpmInstPo inst = StringUtil.isEmpty(cmd.getInstId()) ? null : bpmInstRepository.get(cmd.getInstId());
		boolean isNew = inst == null;
		if (isNew) {
			inst = new BpmInstPo();
			inst.setId(StringUtil.isEmpty(cmd.getInstId()) ? UniqueIdUtil.getId() : cmd.getInstId());
			inst.setCreateBy(cmd.getCurUser());
			inst.setCreateTime(new Date());
		}
		// The command carries the instance id, so later steps and BpmnContextUtil lookups are
		// keyed by it.
		cmd.setInstId(inst.getId());
		// The key is generated before saveBusinessData, which may replace it with the record id
		// returned by the form service.
		if (StringUtil.isEmpty(cmd.getBusinessKey())) {
			cmd.setBusinessKey(UniqueIdUtil.getId());
		}
		// Business data is saved before the subject is built, so subject placeholders read the
		// merged data now held in the command.
		saveBusinessData(cmd, ext.getBoDefine());
		inst.setProcDefId(defId);
		inst.setBpmnDefId(defPo == null ? null : defPo.getBpmnDefId());
		inst.setTypeId(defPo == null ? null : defPo.getTypeId());
		inst.setProcDefKey(def.getDefKey());
		inst.setProcDefName(def.getName());
		inst.setBizKey(cmd.getBusinessKey());
		inst.setFormKey(ext.getGlobalForm() == null ? null : ext.getGlobalForm().getFormValue());
		inst.setDataMode(cmd.getDataMode());
		inst.setSubject(subject(ext.getExtendAttributes(), def, cmd));
		inst.setStatus((draft ? ProcInstStatus.STATUS_DRAFT : ProcInstStatus.STATUS_RUNNING).getKey());
		inst.setUpdateBy(cmd.getCurUser());
		inst.setUpdateTime(new Date());
		if (isNew) {
			bpmInstRepository.create(inst);
		} else {
			bpmInstRepository.update(inst);
		}
		// A draft ends here, with its row saved but no engine instance.
		if (!draft) {
			start(cmd, inst, ext);
		}
		return inst;
	}

	private void start(ProcInstCmd cmd, BpmInstPo inst, BpmProcExtendDefine ext) {
		// The command is registered before the engine starts. Listeners and BpmIdentityServiceImpl
		// running inside the start can then find it by instance id.
		BpmnContextUtil.setActionCmd(cmd);
		BpmBusRelPo rel = new BpmBusRelPo();
		rel.setProcInstId(inst.getId());
		rel.setProcDefKey(inst.getProcDefKey());
		rel.setBusinesskey(inst.getBizKey());
		rel.setBoCode(ext.getBoDefine() == null ? null : ext.getBoDefine().getKey());
		rel.setCreateTime(new Date());
		bpmBusRelRepository.create(rel);

		// The engine instance starts from the deployed definition id, with the business key and
		// the variables built in variables.
		String bpmnInstId = runtimeService.startProcessInstanceById(inst.getBpmnDefId(), inst.getBizKey(), variables(cmd, inst)).getId();
		inst.setBpmnInstId(bpmnInstId);
		BpmDefineAttributes attributes = ext.getExtendAttributes();
		// With skipFirstNode, the tasks created on the start nodes are completed right away under
		// the "skip" action.
		if (attributes != null && attributes.isSkipFirstNode()) {
			Set<String> first = new HashSet<>();
			for (IBpmNodeDefine node : bpmDefineReader.findStartNode(inst.getProcDefId())) {
				first.add(node.getNodeId());
			}
			cmd.setActionName("skip");
			// a select or free jump goes to the destination, as that of an agree does
			boolean jump = JumpType.SELECT.getKey().equals(cmd.getJumpType()) || JumpType.FREE.getKey().equals(cmd.getJumpType());
			for (Task task : taskService.createTaskQuery().processInstanceId(bpmnInstId).list()) {
				if (first.contains(task.getTaskDefinitionKey())) {
					bpmTaskActionService.skip(inst, task.getId(), jump && StringUtil.isNotEmpty(cmd.getDestination()) ? cmd.getDestination() : null);
				}
			}
		}
		// an instance that ended at once is in history already
		if (bpmInstRepository.get(inst.getId()) != null) {
			// Writes the engine instance id, which the row created in save does not yet hold.
			bpmInstRepository.update(inst);
		}
	}

	// the command's variables; a defined variable not given comes from the business data field of its key, else its default
	private Map<String, Object> variables(ProcInstCmd cmd, BpmInstPo inst) {
		// The two business-data control flags are removed so they do not become process variables.
		Map<String, Object> vars = new HashMap<>(cmd.getVariables());
		vars.remove(BpmCmdVariableUtil.IS_SAVE_BUSINESS_DATA);
		vars.remove(BpmCmdVariableUtil.SAVE_BUSINESS_DATA_MODE);
		Map<String, Object> data = dataMap(cmd.getBusData());
		List<IBpmVariableDefine> defs = bpmDefineService.getVariableDefs(inst.getProcDefId());
		for (IBpmVariableDefine def : defs == null ? List.<IBpmVariableDefine>of() : defs) {
			// A variable given by the command wins. If the data holds the key with a null value,
			// the default is not used and the variable stays unset. For example, a key amount with
			// data {"amount":"12"} gets getValue(dataType, "12").
			Object value = data.containsKey(def.getKey()) ? data.get(def.getKey()) : def.getDefaultVal();
			if (!vars.containsKey(def.getKey()) && value != null) {
				vars.put(def.getKey(), BpmVariableDefine.getValue(def.getDataType(), value.toString()));
			}
		}
		// Added last, so it overrides any command variable of the same name.
		vars.put(BpmEventListener.INST_ID, inst.getId());
		return vars;
	}

	// stores the posted data under the business key (which becomes the record id the form server gives back); without data, a key
	// that has no record yet gets an empty one
	private void saveBusinessData(ProcInstCmd cmd, ProcBoDefine bo) {
		// The method returns when saving is off, there is no business object, or the key is blank.
		// It also returns when no data was posted and a record for the key already exists. In
		// every other case a record is created and merged.
		if (!BpmCmdVariableUtil.isSaveBusinessData(cmd) || bo == null || StringUtil.isBlank(bo.getKey()) || StringUtil.isBlank(cmd.getBusData())
				&& boInstanceService.getDataObject(bo.getSaveType(), cmd.getBusinessKey(), bo.getKey(), bo.getVersion()).isSuccess()) {
			return;
		}
		// With no posted data, the record is created from an empty JSON object.
		APIResult<DataObjectModel> created = boInstanceService.createDataObject(new DataObjectVo(bo.getKey(), bo.getVersion(), StringUtil.isBlank(cmd.getBusData()) ? "{}" : cmd.getBusData()));
		if (!created.isSuccess()) {
			throw new NotRequiredI18nException(created.getState(), created.getCause());
		}
		DataObjectModel model = created.getData();
		// The record takes the business key as its id before it is merged.
		model.setId(cmd.getBusinessKey());
		APIResult<String> saved = boInstanceService.mergeDataObject(model);
		if (!saved.isSuccess()) {
			throw new NotRequiredI18nException(saved.getState(), saved.getCause());
		}
		// The command adopts the saved id and the merged data for later steps.
		cmd.setBusinessKey(saved.getData());
		cmd.setBusData(model.getData());
	}

	// the subject rule with {发起人}, {流程名称}, {发起时间} and {data field} filled in; the definition name without a rule
	private static String subject(BpmDefineAttributes attributes, IBpmDefine def, ProcInstCmd cmd) {
		// Without a rule, the definition name serves as the rule and its placeholders are filled
		// in the same way.
		String rule = attributes == null || StringUtil.isBlank(attributes.getSubjectRule()) ? def.getName() : attributes.getSubjectRule();
		Map<String, Object> data = dataMap(cmd.getBusData());
		Matcher m = FIELD.matcher(rule);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			// Three fixed names give the user's name, the definition name and the current time.
			// Any other name reads a data field. For example, "{flow}" with data {"flow":5}
			// becomes "5", and an absent field becomes empty.
			Object value = "发起人".equals(key) ? cmd.getCurUserName() : "流程名称".equals(key) ? def.getName()
					: "发起时间".equals(key) ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) : data.get(key);
			// quoteReplacement makes "$" or "\" in a value literal, not a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Any RuntimeException thrown while parsing yields an empty map, so placeholders and variables
	 * fall back to empty values or defaults.
	 */
	private static Map<String, Object> dataMap(String json) {
		try {
			return JacksonUtil.toMap(json);
		} catch (RuntimeException e) {
			return new HashMap<>();
		}
	}
}
