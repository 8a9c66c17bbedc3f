package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.executor.ExecutorServiceFactory;
import com.lc.ibps.base.framework.executor.ICalculateThreadSize;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.TaskActionType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 描述：流程任务控制器
 * </pre>
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {
	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);
	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;

	@Resource
	@Lazy
	private BpmProcInstService bpmInstService;

	@Resource
	@Lazy
	private BpmFormService bpmFormService;

	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;

	@Resource
	@Lazy
	private BpmDefineService bpmDefineService;

	@Resource
	@Lazy
	private BpmCommonStatmentService bpmCommonStatmentService;

	/**
	 * Builds the task-finish command from the request. The current user must be logged in and the
	 * task must exist, or a BaseException or NoTaskException is thrown. Business data and its
	 * storage mode are set only when "data" is non-empty.
	 */
	private IbpsTaskFinishCmd getCmdFromRequest(APIRequest request) {
		// 任务ID
		String taskId = RequestUtil.getString(request, "taskId");
		// 节点动作名称
		String actionName = RequestUtil.getString(request, "actionName");
		// 节点动作别名
		String actionAlias = RequestUtil.getString(request, "actionAlias");
		// 审批意见
		String opinion = RequestUtil.getString(request, "opinion");
		// 表单数据
		String busData = RequestUtil.getString(request, "data");
		// 选择的用户数据
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		// 触发多实例的参数
		String triggerMultiInstance = RequestUtil.getString(request, "triggerMultiInstance");
		// 触发人员
		String triggerUsers = RequestUtil.getString(request, "triggerUsers");
		// 版本号
		int version = RequestUtil.getInt(request, "version", 0);
		// 直接处理人签字
		String directHandlerSign = RequestUtil.getString(request, "directHandlerSign");
		// 回退方式
		String backHandMode = RequestUtil.getString(request, "backHandMode");

		String jumpType = "common";// 跳转类型，默认普通跳转
		String destination = "";
		// Only the first nodeUsers entry supplies the jump type and target node. If that entry has
		// no executors the request fails with ERROR_BPMN_TASK_NO_USER, even when later entries do
		// have executors.
		if (StringUtil.isNotEmpty(nodeUsers)) {
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt = nodeUserList.get(0).get("jumpType");// 跳转类型
				Object nid = nodeUserList.get(0).get("nodeId");// 跳转的目标节点ID
				jumpType = new String(jt == null ? "" : jt.toString());
				destination = new String(nid == null ? "" : nid.toString());
				Object executors = nodeUserList.get(0).get("executors");
				if (BeanUtils.isEmpty(executors)) {
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(), StateEnum.ERROR_BPMN_TASK_NO_USER.getText());
				}
			}
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();

		// 设置当前登录用户
		User curUser = ContextUtil.getCurrentUser();

		if (null == curUser) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText());
		}
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper());
		// The version defaults to 0 when the request has none.
		cmd.setVersion(version);

		cmd.setTaskId(taskId);
		cmd.setActionName(actionName);
		cmd.setActionAlias(actionAlias);

		// 选择节点或自由跳转时设置目标节点
		if ((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotEmpty(destination)) {
			cmd.setDestination(destination);
		}

		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);// 得到用户map
		if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0) {
			// The same identity map is stored under both the "sec_" key and the plain key.
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap);
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		if (StringUtil.isNotBlank(triggerMultiInstance)) {
			cmd.addTransitVars("triggerMultiInstance", triggerMultiInstance);
		}
		Map<String, List<BpmIdentity>> specTriggerUserMap = BpmIdentityUtil.getBpmIdentity(triggerUsers);// 触发人员
		if (BeanUtils.isNotEmpty(specTriggerUserMap) && specTriggerUserMap.size() > 0) {
			cmd.addTransitVars("sec_bpm_trigger_users_", specTriggerUserMap);
			cmd.addTransitVars("bpm_trigger_users_", specTriggerUserMap);
		}

		// This is added even when backHandMode is absent from the request.
		cmd.addTransitVars("backHandMode", backHandMode);

		// This comes after the nodeUsers handling, so for a reject a non-empty "destination"
		// request parameter replaces any target taken from nodeUsers.
		if (ActionType.REJECT.getKey().equals(actionName)) {// 驳回候选值
			destination = RequestUtil.getString(request, "destination");// 驳回的节点
			if (StringUtil.isNotEmpty(destination)) {
				cmd.setDestination(destination);
			}
		}
		// Only the exact string "true" turns on direct signing.
		if ("true".equals(directHandlerSign)) {
			cmd.addTransitVars("signDirect", "1");
		}

		// 审批意见
		cmd.setApprovalOpinion(opinion);
		// 处理审批意见
		handOpinion(busData, cmd);
		// 获取任务数据
		BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
		if (BeanUtils.isEmpty(po)) {
			throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", taskId));
		}
		IBpmProcInst bpmInst = bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());

		if (StringUtil.isNotEmpty(busData)) {

			IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(po.getProcDefId());
			BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
			// The storage mode defaults to "table". INNER forms use the BO save type, URL_LOAD
			// uses "pair", FRAME uses "pk", and any other form type keeps "table".
			String dataSaveMode = "table";
			IExtForm globalForm = bpmProcExtendDefine.getGlobalForm();
			// With no global form on this definition, the parent's global form is looked up by
			// process instance ID. Finding neither is a configuration error.
			if (null == globalForm) {
				globalForm = BpmUtil.getParentGlobalForm(po.getProcInstId());
			}
			if (null == globalForm) {
				throw new BaseException(StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getCode(), StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getText());
			}
			FormCategory formCategory = globalForm.getType();
			if (FormCategory.INNER.equals(formCategory)) {
				ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
				dataSaveMode = boDef.getSaveType();
				bpmFormService.setFormOptions(cmd, po.getProcDefId(), po.getNodeId(), bpmInst);
			} else if (FormCategory.URL_LOAD.equals(formCategory)) {
				dataSaveMode = "pair";
			} else if (FormCategory.FRAME.equals(formCategory)) {
				dataSaveMode = "pk";

			}

			cmd.setDataMode(dataSaveMode);
			cmd.setBusData(busData);
		}

		Map<String, Object> vars = getTaskVars(po.getProcDefId(), po.getNodeId(), request);
		cmd.setVariables(vars);

		cmd.setBusinessKey(bpmInst.getBizKey());

		return cmd;
	}

	/**
	 * Only variables defined for this node are read from the "vars" JSON. Each value is read as a
	 * string. Empty values are skipped and the rest are converted to the defined data type. When
	 * the node defines no variables, an empty map is returned without parsing "vars".
	 */
	private Map<String, Object> getTaskVars(String procDefId, String nodeId, APIRequest request) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);
		if (BeanUtils.isEmpty(list)) {
			return params;
		}

		String vars = RequestUtil.getString(request, "vars");
		Map<String, Object> varMap = JacksonUtil.toMap(vars);
		if (BeanUtils.isEmpty(varMap)) {
			varMap = new HashMap<String, Object>();
		}
		// 按变量定义转换请求中的变量值
		for (IBpmVariableDefine varDef : list) {
			String reqValue = (String) varMap.get(varDef.getKey());
			if (StringUtil.isNotEmpty(reqValue)) {
				Object convertVal = BpmVariableDefine.getValue(varDef.getDataType(), reqValue);
				params.put(varDef.getKey(), convertVal);
			}
		}
		return params;
	}

	/**
	 * 处理审批意见。<br>
	 * 从form表单中获取审批意见。
	 */
	private void handOpinion(String data, IbpsTaskFinishCmd cmd) {
		// Form data without a "__form_opinion" entry leaves the command untouched.
		if (StringUtil.isEmpty(data)) {
			return;
		}
		String opinion = "";
		Map<String, Object> dataMap = JacksonUtil.toMap(data);
		if (!dataMap.containsKey("__form_opinion")) {
			return;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> opinionJson = (Map<String, Object>) MapUtil.get(dataMap, "__form_opinion", null, null);
		String opinionName = "";
		// The first entry with a non-empty value sets both the opinion field name and the opinion
		// text. If every value is empty, the command keeps the request opinion.
		for (Map.Entry<String, Object> entry : opinionJson.entrySet()) {
			opinionName = entry.getKey();
			opinion = MapUtil.getString(opinionJson, opinionName);
			if (StringUtil.isNotEmpty(opinion)) {
				cmd.setOpinionIdentity(opinionName);
				cmd.setApprovalOpinion(opinion);
				break;
			}
		}
		// The opinion entry is removed so the business data stored on the command no longer
		// carries it.
		dataMap.remove("__form_opinion");
		data = JacksonUtil.toJsonString(dataMap);
		cmd.setBusData(data);
	}

	/**
	 * 任务办理(同意)(批量)
	 *
	 */
	@ApiOperation(value = "任务办理", notes = "任务办理(同意)(批量)")
	public APIResult<Map<String, Object>> toAgreeDialog(@ApiParam(name = "taskIds", value = "任务taskId", required = true) @RequestParam(name = "taskIds", required = true) String taskId,
			@ApiParam(name = "actionName", value = "actionName", required = true) @RequestParam(name = "actionName", required = true) String actionName) {
		// Exceptions are not thrown to the caller. They are reported through the result with the
		// ERROR_BPMN_TASK state.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, Object> toAgreeDialogMap = Maps.newHashMap();
			toAgreeDialogMap.put("taskId", taskId);
			toAgreeDialogMap.put("actionName", actionName);
			// 获取默认的任务处理意见
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(actionName, ContextUtil.getCurrentUserId());
			toAgreeDialogMap.put("defaultCommonStatment", defaultCommonStatment);
			result.setData(toAgreeDialogMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * 任务办理之前，获取办理所需的参数：跳转类型、是否隐藏路径、是否隐藏意见及默认常用语。
	 *
	 */
	@ApiOperation(value = "任务办理", notes = "任务办理(同意、反对、弃权)")
	public APIResult<Map<String, Object>> toAgree(@ApiParam(name = "taskIds", value = "任务taskId", required = true) @RequestParam(name = "taskIds", required = true) String taskId,
			@ApiParam(name = "actionName", value = "actionName", required = true) @RequestParam(name = "actionName", required = true) String actionName) {
		// A missing task is reported through the result state rather than thrown. A failed
		// permission check, or any other exception, ends up in the catch block with the
		// ERROR_BPMN_TASK state.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// 获取任务数据
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.notExist"));
				return result;
			}

			// 校验权限
			BpmPermissionUtil.validatePermission(taskId, actionName, ContextUtil.getCurrentUserId());

			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();

			Map<String, Object> toAgreeMap = Maps.newHashMap();
			toAgreeMap.put("taskId", taskId);
			toAgreeMap.put("actionName", actionName);

			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
			// 非弃权且为会签节点时的处理
			if (!"abandon".equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
				notAbandon(task, bpmProcessInstance, toAgreeMap, taskNodeDef);
			}

			// 获取节点信息，是否需要跳转至其他节点。
			NodeAttributes nodeAttributes = (NodeAttributes) taskNodeDef.getLocalProperties();
			// When the node has no local attributes, the defaults are a "common" jump with path
			// and opinion shown.
			String jumpType = (null != nodeAttributes) ? nodeAttributes.getJumpType() : "common";
			boolean hidePath = (null != nodeAttributes) ? nodeAttributes.isHidePath() : false;
			boolean hideOpinion = (null != nodeAttributes) ? nodeAttributes.isHideOpinion() : false;

			// The default statement here is always looked up for the AGREE action, whatever
			// actionName was passed.
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(TaskActionType.AGREE.getKey(), ContextUtil.getCurrentUserId());
			toAgreeMap.put("defaultCommonStatment", defaultCommonStatment);

			toAgreeMap.put("jumpType", jumpType);
			toAgreeMap.put("hidePath", hidePath);// 是否隐藏路径
			toAgreeMap.put("hideOpinion", hideOpinion);// 是否隐藏意见
			result.setData(toAgreeMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * 处理路径选择
	 *
	 * @param task 当前任务
	 * @param defId 当前流程定义ID
	 * @param toAgreeMap 需要返回的选择参数集合
	 * @param taskNodeDef 当前任务节点定义
	 * @param jumpType 当前跳转类型
	 */
	private void handlePath(BpmTaskPo task, String defId, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef, String jumpType) {
		// Puts the candidate node lists into toAgreeMap right away. The user maps for those lists
		// are filled in by worker threads, and this method waits for them before returning or
		// throwing.
		List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
		// 处理出口是线条时。
		List<IBpmNodeDefine> handlerSelectOutcomeNodes = handlerSelectOutgoingNodes(outcomeNodes);

		MultiTaskExecutor executor = null;
		ExecutorService executorService = null;
		// 控制创建的线程数量
		executorService = ExecutorServiceFactory.createFixedExecutorService(new ICalculateThreadSize() {
			@Override
			public int calculate() {
				return 3;
			}
		});
		String name = "bpm.node.user.transfer";
		executor = new MultiTaskExecutor(name, executorService);
		// 获取上下文
		ContextModelVo contextVo = ContextUtil.getContextVo();
		// 选择节点的情况。
		if (jumpType.contains("select")) {
			toAgreeMap.put("outgoingNodes", handlerSelectOutcomeNodes);
			executor.addTask("outgoingNodesUsersMap", new Callable<Exception>() {
				@Override
				public Exception call() throws Exception {
					try {
						// 设置上下文
						ContextUtil.setContextVo(contextVo);
						calcUsers(task, toAgreeMap, handlerSelectOutcomeNodes, "outgoingNodesUsersMap");
					} catch (NotRequiredI18nException e) {
						return e;
					} catch (Exception e) {
						Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
						return new BaseException(pair.getFirst(), pair.getSecond());
					} finally {
						ContextUtil.cleanAll();
						TenantContext.clear();
					}
					return null;
				}
			});
		}

		if (jumpType.contains(JumpType.FREE.getKey())) {
			List<IBpmNodeDefine> allNodeDef0 = bpmDefineReader.findNode(defId);
			@SuppressWarnings("unchecked")
			List<IBpmNodeDefine> allNodeDef = (List<IBpmNodeDefine>) BeanUtils.copy(allNodeDef0);
			List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
			for (IBpmNodeDefine bpmNodeDef : allNodeDef) {
				if (NodeType.START.equals(bpmNodeDef.getType())) {
					removeList.add(bpmNodeDef);
				}
			}
			allNodeDef.removeAll(removeList);
			toAgreeMap.put("allNodeDef", allNodeDef);
			executor.addTask("allNodeDefUsersMap", new Callable<Exception>() {
				@Override
				public Exception call() throws Exception {
					try {
						// 设置上下文
						ContextUtil.setContextVo(contextVo);
						calcUsers(task, toAgreeMap, allNodeDef, "allNodeDefUsersMap");
					} catch (NotRequiredI18nException e) {
						return e;
					} catch (Exception e) {
						Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
						return new BaseException(pair.getFirst(), pair.getSecond());
					} finally {
						ContextUtil.cleanAll();
						TenantContext.clear();
					}
					return null;
				}
			});
		}
		// A new list is built so removing END nodes does not alter handlerSelectOutcomeNodes,
		// which is already stored under "outgoingNodes".
		List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
		List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : pathOutgoingNodes) {
			if (NodeType.END.equals(bpmNodeDef.getType())) {
				removeList.add(bpmNodeDef);
			}
		}
		pathOutgoingNodes.removeAll(removeList);
		toAgreeMap.put("pathOutgoingNodes", pathOutgoingNodes);
		executor.addTask("pathOutgoingNodesUsersMap", new Callable<Exception>() {
			@Override
			public Exception call() throws Exception {
				try {
					// 设置上下文
					ContextUtil.setContextVo(contextVo);
					calcUsers(task, toAgreeMap, pathOutgoingNodes, "pathOutgoingNodesUsersMap");
				} catch (NotRequiredI18nException e) {
					return e;
				} catch (Exception e) {
					Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
					return new BaseException(pair.getFirst(), pair.getSecond());
				} finally {
					ContextUtil.cleanAll();
					TenantContext.clear();
				}
				return null;
			}
		});

		// 启动子线程
		executor.start();
		// 等待子线程执行完成。
		executor.waitForTasks();
		// 找到所有的异常信息。
		StringJoiner errorJoiner = new StringJoiner(",");

		Map<String, Exception> results = executor.getResults();
		if (logger.isDebugEnabled()) {
			logger.debug("{} : executor results => {}, result.key is taskId", name, results);
		}
		// A null result means the task succeeded. Every non-null error is logged, and the messages
		// are joined with commas into one NotRequiredI18nException with the ERROR_BPMN state.
		results.forEach((k, v) -> {
			if (null != v) {
				logger.error("{}", v.getMessage(), v);
				errorJoiner.add(v.getMessage());
			}
		});
		if (errorJoiner.length() > 0) {
			int state = StateEnum.ERROR_BPMN.getCode();
			throw new NotRequiredI18nException(state, errorJoiner.toString());
		}
	}

}
