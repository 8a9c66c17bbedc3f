package com.lc.ibps.bpmn.provider;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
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
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.constant.TaskActionType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.nat.task.NatTaskService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmExecUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyGroupService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyGroupPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 描述：流程任务 服务实现类
 * </pre>
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {
	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);

	@Resource
	@Lazy
	private BpmTaskService bpmTaskService;

	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;

	@Resource
	@Lazy
	private BpmTaskChangeRepository bpmTaskChangeRepository;

	@Resource
	@Lazy
	private BpmBoService bpmBoService;

	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;

	@Resource
	@Lazy
	private NatTaskService natTaskService;

	@Resource
	@Lazy
	private SignService signService;

	@Resource
	@Lazy
	private BpmExecRepository bpmExecRepository;

	@Resource
	@Lazy
	private BpmIdentityExtractService bpmIdentityExtractService;

	@Resource
	@Lazy
	private BpmIdentityService bpmIdentityService;

	@Resource
	@Lazy
	private BpmCommonStatmentService bpmCommonStatmentService;

	@Autowired
	@Lazy
	private IPartyUserService partyUserService;

	@Autowired
	@Lazy
	private IPartyEntityService partyEntityService;

	@Autowired
	@Lazy
	private IPartyGroupService partyGroupService;

	/**
	 * 计算用户。
	 *
	 * @param task
	 * @param toAgreeMap
	 * @param nodeList
	 * @param key
	 */
	private void calcUsers(final BpmTaskPo task, Map<String, Object> toAgreeMap, final List<IBpmNodeDefine> nodeList, String key) {
		// Does nothing when nodeList is null or empty, so neither key is put into toAgreeMap.
		if (BeanUtils.isNotEmpty(nodeList)) {
			MultiTaskExecutor executor = null;
			ExecutorService executorService = null;
			// One thread per node, so every node's user lookup runs at the same time.
			executorService = ExecutorServiceFactory.createFixedExecutorService(new ICalculateThreadSize() {
				@Override
				public int calculate() {
					return nodeList.size();
				}
			});
			String name = "bpm.node.user.transfer";
			executor = new MultiTaskExecutor(name, executorService);
			// The request context is captured on the calling thread here and set again inside each
			// task, because worker threads do not carry the caller's user or tenant.
			final ContextModelVo contextVo = ContextUtil.getContextVo();
			final Map<String, List<Map<String, String>>> userListMap = new HashMap<>();
			for (final IBpmNodeDefine nodeDef : nodeList) {
				executor.addTask("pathOutgoingNodesUsersMap", new Callable<Exception>() {
					@Override
					public Exception call() throws Exception {
						try {
							// This must run before the identity lookup so that the query sees the
							// caller's context.
							ContextUtil.setContextVo(contextVo);
							List<BpmIdentity> userList = bpmIdentityService.getByNode(task.getProcInstId(), nodeDef.getNodeId(), true);
							List<Map<String, String>> userMapList = bpmIdentityExtractService.extractUser(userList);
							// Results are keyed by node id, so two nodes with the same id keep
							// only one user list.
							userListMap.put(nodeDef.getNodeId(), userMapList);
						} catch (NotRequiredI18nException e) {
							// Exceptions are returned rather than thrown so that the executor
							// collects one result per task instead of stopping at the first
							// failure.
							return e;
						} catch (Exception e) {
							Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
							return new BaseException(pair.getFirst(), pair.getSecond());
						} finally {
							// The context and tenant are cleared so that a pooled thread never
							// keeps this caller's context for a later task.
							ContextUtil.cleanAll();
							TenantContext.clear();
						}
						return null;
					}
				});
			}
			executor.start();
			// Blocks until every node task has finished, so userListMap is complete before it is
			// read below.
			executor.waitForTasks();
			StringJoiner errorJoiner = new StringJoiner(",");
			Map<String, Exception> results = executor.getResults();
			if (logger.isDebugEnabled()) {
				logger.debug("{} : executor results => {}, result.key is taskId",name, results);
			}
			results.forEach((k, v) -> {
				if (null != v) {
					logger.error("{}", v.getMessage(), v);
					errorJoiner.add(v.getMessage());
				}
			});
			// A failure on any single node fails the whole call; the messages from all failed
			// nodes are joined with commas into one exception.
			if (errorJoiner.length() > 0) {
			    int state = StateEnum.ERROR_BPMN.getCode();
			    throw new NotRequiredI18nException(state, errorJoiner.toString());
			}
			// The same users are stored twice: as a JSON string under key, and as the live map
			// under key followed by "Object", for example "users" and "usersObject".
			toAgreeMap.put(key, JacksonUtil.toJsonString(userListMap));
			toAgreeMap.put(StringUtil.build(key, Object.class.getSimpleName()), userListMap);
		}
	}

	/**
	 * 不为放弃。
	 *
	 * @param task
	 * @param bpmProcessInstance
	 * @param toAgreeMap
	 * @param taskNodeDef
	 */
	private void notAbandon(BpmTaskPo task, IBpmProcInst bpmProcessInstance, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef) {
		DataObjectModel dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);
		setDirectHandlerSign(task, dataObject, toAgreeMap, taskNodeDef);
	}



	/**
	 * 设置是否直接处理的变量权限.
	 *
	 * @param task
	 *            任务
	 * @param dataObject 业务对象
	 * @param toAgreeMap
	 *            存放的变量
	 * @throws BaseException
	 */
	private void setDirectHandlerSign(BpmTaskPo task, DataObjectModel dataObject, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef)
			throws BaseException {
		// Builds the current user's group ids and asks the sign service whether that user holds
		// ALL or DIRECT privilege on this node.
		Map<String, Object> variables = natTaskService.getVariables(task.getTaskId());
		User curUser = ContextUtil.getCurrentUser();
		List<PartyEntity> groups = new ArrayList<PartyEntity>();
		APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
		if (!entitysResult.isSuccess()) {
			throw new NotRequiredI18nException(entitysResult.getState(), entitysResult.getCause());
		}
		if (BeanUtils.isNotEmpty(entitysResult.getData())) {
			groups.addAll(entitysResult.getData());
		}
		List<String> gids = PartyUtil.partyToGroupId(groups);
		// taskNodeDef must be a SignNodeDefine here; any other node type fails the cast.
		List<PrivilegeMode> privilege = signService.getPrivilege(curUser.getUserId(), gids,  (SignNodeDefine) taskNodeDef, variables, dataObject);
		// The flag is only ever set to true; when it is absent, callers must read that as no
		// direct handling.
		if (privilege.contains(PrivilegeMode.ALL) || privilege.contains(PrivilegeMode.DIRECT))
			toAgreeMap.put("directHandlerSign", true);
	}

	/**
	 * Replaces each exclusive, inclusive or parallel gateway with the nodes that follow it,
	 * recursively, so only non-gateway nodes are returned. A node reached through two gateways
	 * appears twice.
	 */
	private List<IBpmNodeDefine> handlerSelectOutgoingNodes(List<IBpmNodeDefine> outgoingNodes) {
		if (BeanUtils.isEmpty(outgoingNodes)) {
			// Returns an immutable empty list for null or empty input.
			return Collections.emptyList();
		}
		List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : outgoingNodes) {
			NodeType nodeType = bpmNodeDef.getType();
			if (NodeType.EXCLUSIVEGATEWAY.equals(nodeType) || NodeType.INCLUSIVEGATEWAY.equals(nodeType)
					|| NodeType.PARALLELGATEWAY.equals(nodeType)) {
				returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList()));
				continue;
			} else {
				returnList.add(bpmNodeDef);
			}
		}
		return returnList;
	}

	/**
	 * 校验流程的可操作性，如果当前处理人与操作人不一致，则进行权限校验。
	 *
	 * @param taskId
	 *            任务ID。
	 * @param action
	 *            操作类型。
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void validatePression(String taskId, String action) throws Exception {
		// An empty taskId or action, or a task that does not exist, passes without any check.
		if (StringUtil.isEmpty(taskId) || StringUtil.isEmpty(action)) {
			return;
		}

		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task == null) {
			return;
		}

		boolean mark = false;
		User defaultUser = ContextUtil.getCurrentUser();

		// Super users skip the handler check and go straight to the button check.
		if (!defaultUser.isSuper()) {
			// 判断权限
			List<Map<String, String>> users = bpmTaskService.getUserByTask(taskId);
			// 判断是否是当前任务的处理人之一
			String userId = defaultUser.getUserId();
			// 当前拥有权限进行的
			List<PartyGroupPo> partyGroups = null;
			String pgId = null;
			APIResult<List<PartyGroupPo>> groupsResult =  partyGroupService.findGroupByUserId(userId);
			if (!groupsResult.isSuccess()) {
			    throw new NotRequiredI18nException(groupsResult.getState(), groupsResult.getCause());
			}
			partyGroups = groupsResult.getData();
			// pgId is set when the user belongs to at least one group and some assignment of the
			// task has a non-empty executor; in that case the per-handler check below is skipped.
			if (BeanUtils.isNotEmpty(partyGroups)) {
				for (PartyGroupPo partyGroupPo : partyGroups) {
					String pgIdTemp = partyGroupPo.getId();
					BpmTaskAssignRepository bpmTaskAssignRepository = AppUtil.getBean(BpmTaskAssignRepository.class);
					List<BpmTaskAssignPo> bpmTaskAssignPos = bpmTaskAssignRepository.getByTask(taskId);
					for (BpmTaskAssignPo bpmTaskAssignPo : bpmTaskAssignPos) {
						String bpmtId = bpmTaskAssignPo.getExecutor();
						if (StringUtil.isNotEmpty(bpmtId)) {
							pgId = pgIdTemp;
						}
					}
				}
			}

			// 如果groupId为空，则逐个判断任务的处理人。
			if (!StringUtil.isNotEmpty(pgId)) {
				APIResult<List<DefaultPartyUserPo>> usersResult = null;
				List<DefaultPartyUserPo> userList = null;

				for (Map<String, String> user : users) {
					// 判断分组
					if ("party".equals(user.get("type"))) {
						String type = user.get("partyType");
						// A "party" entry means a group-type handler, so its members are loaded
						// and searched for the current user.
						usersResult = partyUserService.findByParty(user.get("id"), type);
						if (!usersResult.isSuccess()) {
						    throw new NotRequiredI18nException(usersResult.getState(), usersResult.getCause());
						}
						userList = usersResult.getData();
						if (containsUser(userList, defaultUser)) {
							mark = true;
							break;
						}
					} else if (user.containsKey("id") && userId.equals(user.get("id").toString())) {// 判断用户
						mark = true;
						break;
					}
				}
			} else {
				mark = true;
			}

			// Users recorded on a running task change for this task are also allowed to open it.
			users = bpmTaskChangeRepository.findUserByTask(taskId, "running");
			for (Map<String, String> user : users) {
				if (user.containsKey("id") && userId.equals(user.get("id").toString())) {
					mark = true;
					break;
				}
			}
		} else {
			mark = true;
		}
		// 如果当前用户具备打开当前任务的权限，则进行操作权限的校验
		if (mark) {
			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();
			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
			List<PartyEntity> groups = new ArrayList<PartyEntity>();
			APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(defaultUser.getAccount());
			if (!entitysResult.isSuccess()) {
			    throw new NotRequiredI18nException(entitysResult.getState(), entitysResult.getCause());
			}
			if (BeanUtils.isNotEmpty(entitysResult.getData())) {
				groups.addAll(entitysResult.getData());
			}
			List<String> gids = PartyUtil.partyToGroupId(groups);
			List<Button> buttons = BpmButtonUtil.getButtons(taskNodeDef, task, defaultUser.getUserId(), gids);
			for (Button button : buttons) {
				if (action.equals(button.getAlias())) {
					return;
				}
			}
		}

		// This is reached when the user may not open the task or when no button alias matches the
		// action.
		throw new Exception(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.validatePression"));
	}

	/**
	 * Matches on user id only; a null or empty list gives false.
	 */
	private boolean containsUser(List<DefaultPartyUserPo> userList, User defaultUser) {
		if (BeanUtils.isEmpty(userList))
			return false;
		for (User u : userList) {
			if (u.getUserId().equals(defaultUser.getUserId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <pre>
	 * 驳回
	 * </pre>
	 *
	 * @param taskId
	 * @return
	 */
	@ApiOperation(value = "驳回", notes = "驳回")
	public APIResult<Map<String, Object>> toReject(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// Throws when the user may not reject; the catch below turns that into an error result
			// instead.
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT.getKey(), ContextUtil.getCurrentUserId());

			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage("state."+StateEnum.ERROR_BPMN_TASK.getCode()) );
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.done") );
				return result;
			}

			String procDefId = task.getProcDefId();

			String nodeId = task.getNodeId();//当前被驳回节点
			//获取历史节点定义
			BpmExecPo currExec = bpmExecRepository.getByTaskId(taskId);
			List<IBpmNodeDefine> hisBpmNodeDefs = BpmExecUtil.getHistoryListBpmNodeDefine(currExec, procDefId, nodeId, "pre");
			// The HashSet removes duplicate node definitions according to their equals/hashCode,
			// and the original history order is not kept.
			hisBpmNodeDefs = new ArrayList<IBpmNodeDefine>(new HashSet<IBpmNodeDefine>(hisBpmNodeDefs));

			Iterator<IBpmNodeDefine> iterator = hisBpmNodeDefs.iterator();
			while (iterator.hasNext()) {
				IBpmNodeDefine iBpmNodeDefine = (IBpmNodeDefine) iterator.next();
				// The node being rejected is compared ignoring case and is never offered as a
				// rejection target.
				if (iBpmNodeDefine.getNodeId().equalsIgnoreCase(nodeId)) {//删除当前节点
					iterator.remove();
				}
			}
			//校验驳回策略
			IBpmNodeDefine currNode =  bpmDefineReader.getNode(procDefId, nodeId);
			String rejectType = currNode.getLocalProperties().getRejectType();

			// "forbidden" stops the request here; the PermissionException is turned into an error
			// result by the catch.
			if ("forbidden".equalsIgnoreCase(rejectType)) {//禁止驳回
				throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
			}
			//驳回段
			String rejectSection = currNode.getLocalProperties().getRejectSection();
			//判断驳回段是否为空
			if (StringUtil.isNotBlank(rejectType) && "section".equalsIgnoreCase(rejectType) && StringUtil.isNotBlank(rejectSection)) {
				//取出段中的各个节点ID
				List<String> sections = Arrays.asList(rejectSection.split(","));
				Iterator<IBpmNodeDefine> iterator1 = hisBpmNodeDefs.iterator();
				while (iterator1.hasNext()) {
					IBpmNodeDefine iBpmNodeDefine = (IBpmNodeDefine) iterator1.next();
					if (!sections.contains(iBpmNodeDefine.getNodeId())) {//节点id不在驳回段中，则删除
						iterator1.remove();
					}

				}
			}

			List<IBpmNodeDefine> bpmExecUserNode = new ArrayList<IBpmNodeDefine>();
			List<IBpmNodeDefine> bpmExecGoMapUserNode = new ArrayList<IBpmNodeDefine>();
			List<String> nodeids = new ArrayList<String>();
			String procInstId = task.getProcInstId();
			for (IBpmNodeDefine node : hisBpmNodeDefs) {
				// Only user tasks are kept, each node id once, even if the set above still let
				// through distinct definitions that share an id.
				if (node.getType().equals(NodeType.USERTASK)&& !nodeids.contains(node.getNodeId())) {
					bpmExecUserNode.add(node);
					nodeids.add(node.getNodeId());
					boolean isHavePre = BpmExecUtil.hasAndOrGateway(procInstId, node.getNodeId(), "pre");
					boolean isHaveAfter = BpmExecUtil.hasAndOrGateway(procInstId, node.getNodeId(), "after");

					// A node with an and/or gateway both before and after it stays in
					// bpmExecUserNode but is left out of bpmExecGoMapUserNode.
					if (isHavePre && isHaveAfter)continue;
					bpmExecGoMapUserNode.add(node);
				}
			}
			// 加载默认常用语
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(TaskActionType.REJECT.getKey(), ContextUtil.getCurrentUserId());

			Map<String, Object> toRejectMap = Maps.newHashMap();
			toRejectMap.put("taskId", taskId);
			toRejectMap.put("bpmExecUserNode", bpmExecUserNode);// 根据 id集合获取所有去重执行过的userTask节点定义
			toRejectMap.put("bpmExecGoMapUserNode", bpmExecGoMapUserNode);// 根据 id集合获取所有去重执行过的userTask网关间节点定义
			toRejectMap.put("defaultCommonStatment", defaultCommonStatment);

			result.setData(toRejectMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * <pre>
	 * 描述：驳回发起人
	 * </pre>
	 *
	 * @param taskId
	 * @return
	 */
	@ApiOperation(value = "驳回发起人", notes = "驳回发起人")
	public APIResult<Map<String, Object>> toRejectStarter(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_START.getKey(), ContextUtil.getCurrentUserId());
			// Rejecting to the starter is checked against parallel and inclusive gateways before
			// the result is filled.
			BpmUtil.validationBetweenParallelOrInclusiveGateway(taskId);
			toReject(taskId, result);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "驳回上一步", notes = "驳回上一步")
	public APIResult<Map<String, Object>> toRejectToPrevious(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_PREVIOUS.getKey(), ContextUtil.getCurrentUserId());
			toReject(taskId, result);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

}
