/*
 * Serves the workflow task endpoints. It lists and reads tasks, gathers what a task-handling page
 * needs (form, buttons, permissions, outgoing nodes, candidate users, default statements), and
 * carries out task actions, locks, suspensions and process ends. Each action turns its request
 * fields into an IbpsTaskFinishCmd through getCmd, getCmdFromRequest or getCmdFromRequestForBatch.
 * All three read the current user from ContextUtil, take the jump type and target from the first
 * nodeUsers entry, attach identity maps as transit variables, and let an opinion inside the form
 * data replace the plain opinion. Preparation endpoints such as agreeData fan candidate-user
 * lookups out over MultiTaskExecutor pools, copying the caller's context into each worker and
 * clearing it afterwards. Every endpoint catches its own failures and reports them through
 * setExceptionResult on the returned APIResult.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.executor.ExecutorServiceFactory;
import com.lc.ibps.base.framework.executor.ICalculateThreadSize;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.constant.TaskActionType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.api.nat.task.NatTaskService;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmExecUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.bpmn.utils.NotifyUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
import com.lc.ibps.bpmn.vo.EndProcessVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyGroupService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyGroupPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * <pre>
 * 描述：流程任务 控制器类
 * </pre>
 * Task-handling provider. Every action endpoint returns an APIResult instead of throwing, and maps
 * each known engine exception to its own error state.
 * <p>
 * Exposes the task actions behind both task service interfaces. Every action builds an
 * IbpsTaskFinishCmd with getCmd. The synchronous variants validate the command before finishing
 * the task, map each known task exception to its own StateEnum code, and release the validator in
 * finally. The async variants skip validation and report every failure as ERROR_BPMN_TASK.
 * <p>
 * Exposes task actions (oppose, abandon, trigger, reject, reject to starter) as endpoints. Each
 * returns an APIResult and never throws: exceptions are turned into a state code on the result.
 * Synchronous variants finish the task before returning. Async variants only hand the command to
 * BpmTaskActionService and report that it was submitted.
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);
	@Resource @Lazy
	private BpmTaskService bpmTaskService;
	@Resource @Lazy
	private BpmTaskRepository bpmTaskRepository;
	/**
	 * Domain object for writes (save, deleteByIds, assignee, lock, unlock), while
	 * bpmTaskRepository serves the reads.
	 */
	@Resource @Lazy
	private BpmTask bpmTaskDomain;
	@Resource @Lazy
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	/**
	 * Gives process instances by id or engine instance id and performs the suspend, recover and
	 * batch variants for those instances.
	 */
	@Resource @Lazy
	private BpmProcInstService bpmInstService;
	@Resource @Lazy
	private BpmFormService bpmFormService;
	@Resource @Lazy
	private BpmBoService bpmBoService;
	/**
	 * Reads process definitions and node definitions; getFormData, toAgree, handlePath, toReject
	 * and getCmd look nodes up through it by definition id and node id.
	 */
	@Resource @Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource @Lazy
	private BpmDefineService bpmDefineService;
	/**
	 * Finishes tasks: finishTask and finishTasks run inside the request, while finishTaskAsync and
	 * finishTasksAsync only accept the command and return.
	 */
	@Resource @Lazy
	private BpmTaskActionService bpmTaskActionService;
	/**
	 * Reads engine-level task variables, used by setDirectHandlerSign to feed the sign-node
	 * privilege check.
	 */
	@Resource @Lazy
	private NatTaskService natTaskService;
	@Resource @Lazy
	private SignService signService;
	/**
	 * Ends processes for a comma-separated list of task ids on behalf of a user; both doEndProcess
	 * overloads delegate here.
	 */
	@Resource @Lazy
	private BpmTaskManagerService bpmTaskManagerService;
	@Resource @Lazy
	private DiagramService diagramService;
	@Resource @Lazy
	private BpmApprovalService bpmApprovalService;
	/**
	 * Gives the execution record of a task; toReject uses it as the starting point for the
	 * execution history it walks backwards.
	 */
	@Resource @Lazy
	private BpmExecRepository bpmExecRepository;
	@Resource @Lazy
	private BpmIdentityExtractService bpmIdentityExtractService;
	@Resource @Lazy
	private BpmIdentityService bpmIdentityService;
	@Resource @Lazy
	private BpmCommonStatmentService bpmCommonStatmentService;
	@Resource @Lazy
	private BpmBusRelRepository bpmBusRelRepository;
	/**
	 * Process instance repository used for a bizKey lookup in nodeApproval and for finding the top
	 * instance in setCmd.
	 */
	@Resource @Lazy
	private BpmInstRepository bpmProcInstRepository;
	@Autowired @Lazy
	private IFormRightsMgrService formRightsMgrService;
	
	/**
	 * Business-object instance service; setCmd uses it to build a data object from submitted JSON
	 * or to merge new data into an existing one.
	 */
	@Autowired @Lazy
	protected IBoInstanceService boInstanceService;
	@Autowired @Lazy
	private IPartyUserService partyUserService;
	@Autowired @Lazy
	private IPartyEntityService partyEntityService;
	@Autowired @Lazy
	private IPartyGroupService partyGroupService;
	
	
	
	@ApiOperation(value = "流程任务列表(分页)", notes = "根据传入参数查询，并返回流程任务列表")
	@Override
	public APIResult<APIPageList<BpmTaskPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)
			@RequestBody(required = true)
			APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();
		try {
			// The inherited getQueryFilter turns the request into a filter; the optional "status"
			// value below is added to it as the tcStatus parameter.
			QueryFilter queryFilter = getQueryFilter(request);// 获取queryFilter对象
			String status = RequestUtil.getString(request,"status");
			//加入status参数查询。
			if(StringUtil.isNotEmpty(status)){
				queryFilter.addParamsFilter("tcStatus", status);
			}
			User curUser = ContextUtil.getCurrentUser();
			// The for-update flag is switched on just for the query and switched off right after,
			// and the build-internal flag brackets buildInternal the same way, so each flag covers
			// one repository call.
			bpmTaskRepository.setForUpdate();
			// The repository scopes the list by the current user's id and super-user flag.
			List<BpmTaskPo> list = bpmTaskRepository.query(queryFilter,curUser.getUserId(),curUser.isSuper());
			bpmTaskRepository.removeForUpdate();
			bpmTaskRepository.setBuildInternal();
			bpmTaskRepository.buildInternal(list);
			bpmTaskRepository.removeBuildInternal();
			// getAPIPageList wraps the list together with its paging data.
			APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
			// 注意：这里会传入结果集以及分页相应的对象设置给API返回结果对象APIResult中
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "查询", notes = "根据id查询")
	@Override
	public APIResult<BpmTaskPo> get(
			@ApiParam(name="id", value="查询id", required=true)
			@RequestParam(value="id", required=true)
			String id) {
		APIResult<BpmTaskPo> result = new APIResult<>();
		try {
			BpmTaskPo bpmTask = null;
			// An empty id skips the lookup and returns a successful result with null data rather
			// than an error.
			if(StringUtil.isNotEmpty(id)){
				bpmTask = bpmTaskRepository.get(id);
			}
			result.setData(bpmTask);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
	    }
		return result;
	}
	
	@ApiOperation(value = "保存【流程任务】信息", notes = "保存【流程任务】信息",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) )
	@Signature
	@Override
	public APIResult<Void> save(
			@ApiParam(name="bpmTaskPo", value="保存的数据", required=true)
			@RequestBody(required=true)
			BpmTaskPo bpmTaskPo) {
		APIResult<Void> result = new APIResult<>();
		try {
			// Persists through the domain object; any failure, including validation inside save,
			// becomes ERROR_BPMN_TASK.
			bpmTaskDomain.save(bpmTaskPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.saveTask"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
	    }
		return result;
	}
	
	@ApiOperation(value = "删除", notes = "批量删除【流程任务】记录",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) )
	@Signature
	@Override
	public APIResult<Void> remove(
			@ApiParam(name="ids", value="ids,多个逗号分隔", required=true)
			@RequestParam(name="ids", required=true)
			String[] ids) {
		APIResult<Void> result = new APIResult<>();
		try {
			// Spring splits the comma-separated "ids" parameter into the array, so "a,b" deletes
			// two records.
			bpmTaskDomain.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
	    }
		return result;
	}
	
	@ApiOperation(value = "管理员处理任务页面", notes = "管理员处理任务页面")
	@Override
	public APIResult<Map<String, Object>> doNext(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true)
			String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<>();
		try {
			// isLock gives the id of the user who holds the lock, which the page shows; an empty
			// value means the task is free.
			String lockUser = bpmTaskRepository.isLock(taskId);
			// Defaults to "0" so a missing task still yields a map, just without a real suspend
			// state.
			String suspendState = "0";
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if(BeanUtils.isNotEmpty(task)){
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> doNextMap = Maps.newHashMap();
			doNextMap.put("lockUser", lockUser);
			doNextMap.put("suspendState", suspendState);
			doNextMap.put("taskId", taskId);
			// "approval" marks the administrator entry; getFormData applies
			// BpmButtonUtil.authDefFilterButton only when it receives this value.
			doNextMap.put("actionEntry", "approval");
			result.setData(doNextMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
		return result;
	}
	
	@ApiOperation(value = "用户跳转到任务处理页面", notes = "用户跳转到任务处理页面")
	@Override
	public APIResult<Map<String, Object>> toStart(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true)
									      String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<>();
		try {
			String lockUser = bpmTaskRepository.isLock(taskId);
			String suspendState = "0";
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if(BeanUtils.isNotEmpty(task)){
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> toStartMap = Maps.newHashMap();
			toStartMap.put("lockUser", lockUser);
			toStartMap.put("suspendState", suspendState);
			toStartMap.put("taskId", taskId);
			// "dealt" marks the ordinary user entry, so getFormData skips the definition-level
			// button filter.
			toStartMap.put("actionEntry", "dealt");
			result.setData(toStartMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
		return result;
	}
	
	@ApiOperation(value = "获取任务的详情", notes = "获取任务的详情")
	@Override
	public APIResult<Map<String, Object>> getFormData(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true)
									      String taskId,@RequestParam(name="actionEntry", required = false)String actionEntry) {
		APIResult<Map<String, Object>> result =new APIResult<Map<String, Object>>();
		// The user is read before the try block; every use of it below sits inside the try, so a
		// failure there is still reported as ERROR_BPMN_TASK.
		User curUser = ContextUtil.getCurrentUser();
		Map<String, Object> map = Maps.newHashMap();
		DataObjectModel dataObject = null;
		IFormModel formModel = null;
		String permissions = "";
		List<Button> buttons = null;
		
		String localId = UniqueIdUtil.getId();
		String step="task.getFormData";
		// Each phase is timed under one local stopwatch id; stopAndStartNewLocal closes one phase
		// and opens the next, and finally prints the whole run even on early returns.
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "bpmTaskRepository.get");
		try {
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			// A missing task returns ERROR_BPMN_NO_TASK; the message comes from the key "state."
			// plus the state code, with the task id as its argument.
			if (BeanUtils.isEmpty(task)) {
				// 返回错误对象
				String cause = I18nUtil.getMessage(StringUtil.build("state.",StateEnum.ERROR_BPMN_NO_TASK.getCode()), taskId);
				result.setState(StateEnum.ERROR_BPMN_NO_TASK.getCode());
				result.setMessage(cause);
				result.setCause(cause);
				return result;
			}
			String procInstId = task.getProcInstId();
			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();

			// 获取流程实例对象
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmInstService.getProcInst");
			IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(procInstId);
			// 读取表单信息
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getByDefId");
			// The form is resolved for this definition, node and running instance, so the same
			// node can show different forms in different instances.
			formModel = bpmFormService.getByDefId(defId, nodeId, bpmProcessInstance);

			// 获取流程实例的业务数据对象
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmBoService.getDataObjectModelByInst");
			dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);

			// 获取权限信息
			if (BeanUtils.isNotEmpty(formModel)) {
				// Only INNER forms ask the rights service for field permissions; every other form
				// type leaves permissions as the empty string.
				if (FormCategory.INNER.equals(formModel.getType())) {
					Map<String, String> rightsMap = new HashMap<>();
					rightsMap.put("flowKey", bpmProcessInstance.getProcDefKey());
					rightsMap.put("nodeId", nodeId);
					//根据配置的值获取相应的表单权限信息。
					StopWatchUtil.stopAndStartNewLocal(localId, step, "formRightsMgrService.getPermission2");
					APIResult<String> permissionsResult = formRightsMgrService.getPermission2(new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(), formModel.getKey(), rightsMap));
					// A failed rights call copies its state and cause onto this result and returns
					// without data.
					if (!permissionsResult.isSuccess()) {
						result.setState(permissionsResult.getState());
						result.setCause(permissionsResult.getCause());
						return result ;
					}
					permissions = permissionsResult.getData();
				}
			}
			// 读取当前节点配置信息
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmDefineReader.getNode");
			IBpmNodeDefine taskNodeDef = (IBpmNodeDefine) BeanUtils.copy(bpmDefineReader.getNode(defId, nodeId));
			List<PartyEntity> groups = new ArrayList<PartyEntity>();

			//获取用户的关联组织信息。
			StopWatchUtil.stopAndStartNewLocal(localId, step, "partyEntityService.findByAccount");
			// The current user's party entities are loaded once here and reduced to group ids for
			// the button calculation below.
			APIResult<List<PartyEntityPo>>  entitysResult = partyEntityService.findByAccount(curUser.getAccount());
			if (!entitysResult.isSuccess()) {
				result.setState(entitysResult.getState());
				result.setCause(entitysResult.getCause());
				return result ;
			}
			//如果非空
			if (BeanUtils.isNotEmpty(entitysResult.getData())) {
				groups.addAll(entitysResult.getData());
			}
			
			StopWatchUtil.stopAndStartNewLocal(localId, step, "PartyUtil.partyToGroupId");
			List<String> gids = PartyUtil.partyToGroupId(groups);
			// 选择按钮
			StopWatchUtil.stopAndStartNewLocal(localId, step, "getButton");
			// Buttons are computed only when a form exists; with no form the buttons entry stays
			// null.
			if (BeanUtils.isNotEmpty(formModel)) {
				buttons = BpmButtonUtil.getButton(curUser, dataObject, task, taskNodeDef, gids);
				if ("approval".equals(actionEntry)) {
					//控制定义的过滤
					StopWatchUtil.stopAndStartNewLocal(localId, step, "BpmButtonUtil.authDefFilterButton");
					BpmButtonUtil.authDefFilterButton(buttons, task);
				}
				map.put("formModelType", formModel.getType().value());
				// A NONE-type form replaces the task buttons with instance buttons and clears
				// formModel, so the client gets formModelType but no form.
				if (FormCategory.NONE.equals(formModel.getType())) {
					buttons = BpmButtonUtil.getInstButton(bpmProcessInstance, false);
					formModel = null;
				}
			}
			
			map.put("buttons", buttons);
			// 表单模型
			map.put("formModel", formModel);
			map.put("boData", BeanUtils.isNotEmpty(dataObject) ? dataObject.getData() : null);
			// Version defaults to 0 when the instance has no business data object.
			map.put("version", BeanUtils.isNotEmpty(dataObject) ? dataObject.getVersion() : 0);
			map.put("permissions", permissions);
			// 下一节点列表
			boolean isHideOpinion = false;//隐藏意见
			boolean isHidePath = false;//隐藏路径
			boolean isCommonJumpType = false;//判断是否为常规跳转
			boolean isEnd = false;
			if (taskNodeDef != null) {
				StopWatchUtil.stopAndStartNewLocal(localId, step, "handlerSelectOutgoingNodes");
				NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
				isHideOpinion = BeanUtils.isNotEmpty(nodeAttributes)?nodeAttributes.isHideOpinion():isHideOpinion;
				isHidePath = BeanUtils.isNotEmpty(nodeAttributes)?nodeAttributes.isHidePath():isHidePath;
				// An exact "common" match, so a combined value such as "common,select" gives false
				// here, whereas agreeData tests with indexOf and would mark common as Y.
				isCommonJumpType = BeanUtils.isNotEmpty(nodeAttributes)?nodeAttributes.getJumpType().equals("common"):isCommonJumpType;

				List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
				// Gateways are flattened into the nodes behind them before END nodes are counted.
				List<IBpmNodeDefine> handlerSelectOutcomeNodes = this.handlerSelectOutgoingNodes(outcomeNodes);
				List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
				List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
				// END nodes are dropped from a copy; if nothing remains the task is treated as the
				// last step. For example [END] becomes [] and isEnd is true, while [END,
				// UserTask2] becomes [UserTask2] and isEnd is false.
				for (IBpmNodeDefine bpmNodeDef : pathOutgoingNodes) {
					if (NodeType.END.equals(bpmNodeDef.getType())) {
						removeList.add(bpmNodeDef);
					}
				}
				pathOutgoingNodes.removeAll(removeList);
				if (BeanUtils.isEmpty(pathOutgoingNodes)) {
					isEnd = true;
				}
			}
			// 获取历史数据。

			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getFormOpinion");
			// The attributes map from getFormOpinion is handed to getFormInstData, and the flags
			// below are added to the same map before it is returned.
			Map<String, Object> attributes = bpmFormService.getFormOpinion(defId, procInstId, curUser.getUserId());
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getFormInstData");
			bpmFormService.getFormInstData(defId, procInstId, curUser.getUserId(), BeanUtils.isNotEmpty(formModel)?formModel.getFormData():null, attributes);
			// For sign (countersign) nodes the directHandlerSign flag is placed in attributes when
			// the user holds a direct or all privilege.
			if (taskNodeDef != null && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				this.setDirectHandlerSign(task,dataObject,attributes,taskNodeDef);
			}
			attributes.put("nodeId", nodeId);//流程节点ID
			attributes.put("proInstId", procInstId);//流程实例ID
			attributes.put("isHideOpinion", isHideOpinion);//隐藏意见
			attributes.put("isHidePath", isHidePath);//隐藏路径
			attributes.put("isCommonJumpType", isCommonJumpType);//常规跳转
			// True unless the definition allows transfer and the task has no running change
			// record.
			attributes.put("isHiddenDelegate", isHiddenDelegate(task));//隐藏转办
			attributes.put("isEnd", isEnd);//结束节点
			map.put("attributes", attributes);
			result.setData(map);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			// Returning from catch still runs the finally block, so the stopwatch is printed on
			// failure too.
			return result ;
		}finally {
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}
		
		return result ;
	}

	@ApiOperation(value = "处理任务(批量)", notes = "处理任务(批量)", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> completeBatch(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<>();
		// taskIds is read here only for the debug log; the command re-reads it through
		// getCmdFromRequestForBatch.
		String taskIds = RequestUtil.getString(request, "taskIds");
		if (logger.isDebugEnabled()) {
			logger.debug("completeBatch:{}", taskIds);
		}
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			// The validator is created only after the command is built, so it is still null when
			// command building throws; finally receives that null.
			validator = this.validationForBatch(cmd);
			// Each comma-separated id is checked on its own, so "t1,t2" validates two tasks and a
			// conflict on either fails the whole batch.
			validation(validator, cmd.getTaskIds().split(","));
			bpmTaskActionService.finishTasks(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.agree", ""));
		} catch (LockedTaskException e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			// Releases whatever the validator registered, on success and on every failure path
			// alike.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}
	private IHandlerValidator<UniqueHandlerValidation> validationForBatch(IbpsTaskFinishCmd cmd) {
		// Turns a task id into the label used in validation messages: a blank id gives "", a known
		// task gives its subject, and an unknown id is shown as is.
		Function<String, String> executionForMessage = id -> {
			if (StringUtil.isBlank(id)) {
				return "";
			}
			BpmTaskPo tmp = this.bpmTaskRepository.get(id);
			return BeanUtils.isNotEmpty(tmp) ? tmp.getSubject() : id;
		};
		// The validator is keyed by the fixed prefix "bpm.task" and the command's action name.
		return HandlerValidationUtil.createUniqueHandlerValidator2("bpm.task", cmd.getActionName(), null, executionForMessage);
	}
	/**
	 * Same construction as validationForBatch; the single-task actions use this one and pass one
	 * task id to validation.
	 */
	private IHandlerValidator<UniqueHandlerValidation> validationForCount(IbpsTaskFinishCmd cmd) {
		Function<String, String> executionForMessage = id -> {
			if (StringUtil.isBlank(id)) {
				return "";
			}
			BpmTaskPo tmp = this.bpmTaskRepository.get(id);
			return BeanUtils.isNotEmpty(tmp) ? tmp.getSubject() : id;
		};
		return HandlerValidationUtil.createUniqueHandlerValidator2("bpm.task", cmd.getActionName(), null, executionForMessage);
	}
	private void validation(IHandlerValidator<UniqueHandlerValidation> validator, String... taskIds) {
		// A null result or one without errors lets the action go on; otherwise the joined error
		// text is thrown as HandlingTaskException, which callers map to ERROR_BPMN_HANDLING_TASK.
		HandlerValidationErrors errors = validator.validate(taskIds);
		if (null != errors && errors.hasError()) {
			throw new HandlingTaskException(errors.toString());
		}
	}

	@ApiOperation(value = "异步处理任务(批量)", notes = "异步处理任务(批量)", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> completeBatchAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<>();
		String taskIds = RequestUtil.getString(request, "taskIds");
		if (logger.isDebugEnabled()) {
			logger.debug("completeBatch:{}", taskIds);
		}
		try {
			// No validator is created here; any failure, including a missing user, is reported as
			// ERROR_BPMN_TASK.
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			bpmTaskActionService.finishTasksAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "处理任务", notes = "处理任务", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> complete(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequest(request);
			// Single-task path: one validator entry for cmd.getTaskId(), released in finally.
			validator = this.validationForCount(cmd);
			validation(validator, cmd.getTaskId());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			// Finishes synchronously, so engine exceptions reach the typed catch blocks below.
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value = "异步处理任务", notes = "异步处理任务", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> completeAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Built by getCmdFromRequest, which also loads the task and throws NoTaskException for
			// an unknown id; here that becomes ERROR_BPMN_TASK.
			IbpsTaskFinishCmd cmd = getCmdFromRequest(request);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			bpmTaskActionService.finishTaskAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}


	private IbpsTaskFinishCmd getCmdFromRequestForBatch(APIRequest request) {
		// Defaults to "" so later string handling of taskIds gets a value even when the request
		// omits it.
		String taskIds = RequestUtil.getString(request, "taskIds", "");
		String actionName = RequestUtil.getString(request, "actionName");
		String opinion = RequestUtil.getString(request, "opinion");
		String busData = RequestUtil.getString(request, "data");
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		String directHandlerSign = RequestUtil.getString(request, "directHandlerSign");
		String backHandMode =RequestUtil.getString(request, "backHandMode");
		// Defaults to the common jump; only a select or free jump with a node id sets a
		// destination below.
		String jumpType = "common";
		String destination = "";
		// Only the first nodeUsers entry decides the jump type, target node and whether executors
		// were chosen.
		if (StringUtil.isNotEmpty(nodeUsers)) {
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				jumpType = new String(jt == null ? "" : jt.toString());
				destination = new String(nid == null ? "" : nid.toString());
				Object executors = nodeUserList.get(0).get("executors");
				// Empty executors always fail on this batch path with ERROR_BPMN_TASK_NO_USER;
				// getCmd exempts end-event targets.
				if (BeanUtils.isEmpty(executors))
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(), StateEnum.ERROR_BPMN_TASK_NO_USER.getText());
			}
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		User curUser = ContextUtil.getCurrentUser();
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper());
		cmd.setTaskIds(taskIds);
		cmd.setActionName(actionName);
		// Example: jumpType "select" and nodeId "UserTask3" set destination UserTask3, while
		// jumpType "common" leaves the destination unset.
		if ((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotEmpty(destination))
			cmd.setDestination(destination);
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		// This batch path stores the chosen users under "bpm_node_users_" alone, while the
		// single-task builders also add "sec_bpm_node_users_".
		if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0)
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		// backHandMode is always added as a transit variable, even when the request has none.
		cmd.addTransitVars("backHandMode", backHandMode);
		// For a reject the request's own "destination" replaces any node chosen through nodeUsers;
		// an empty value keeps the earlier one.
		if (ActionType.REJECT.getKey().equals(actionName)) {
			destination = RequestUtil.getString(request, "destination");
			if (StringUtil.isNotEmpty(destination))
				cmd.setDestination(destination);
		}
		// Only the exact string "true" turns on the direct-handling sign variable.
		if ("true".equals(directHandlerSign))
			cmd.addTransitVars("signDirect", "1");
		//设置审批意见
		cmd.setApprovalOpinion(opinion);
		// Runs after the opinion is set, so an opinion in the form data replaces it.
		this.handOpinion(busData,cmd);
		return cmd;
	}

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

		// Jump type defaults to "common"; only the first nodeUsers entry can change it.
		String jumpType = "common";// 跳转类型，默认普通跳转
		String destination = "";
		if (StringUtil.isNotEmpty(nodeUsers)) {
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt = nodeUserList.get(0).get("jumpType");// 跳转类型
				Object nid = nodeUserList.get(0).get("nodeId");// 跳转的目标节点ID
				jumpType = new String(jt == null ? "" : jt.toString());
				destination = new String(nid == null ? "" : nid.toString());
				Object executors = nodeUserList.get(0).get("executors");
				if (BeanUtils.isEmpty(executors)) {
					// Choosing a node without executors is rejected before any command is built.
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(), StateEnum.ERROR_BPMN_TASK_NO_USER.getText());
				}
			}
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();

		// 设置当前登录用户
		User curUser = ContextUtil.getCurrentUser();

		// Without a logged-in user the command cannot name its actor, so the request fails with
		// the lost-login state.
		if (null == curUser) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText());
		}
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper());
		// The page version is carried on the command; requests that omit it get 0.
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
			// The same user map is stored under both keys, the "sec_" one and the plain one.
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap);
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		// The multi-instance trigger node value is passed only when it is non-blank.
		if (StringUtil.isNotBlank(triggerMultiInstance)) {
			cmd.addTransitVars("triggerMultiInstance", triggerMultiInstance);
		}
		Map<String, List<BpmIdentity>> specTriggerUserMap = BpmIdentityUtil.getBpmIdentity(triggerUsers);// 触发人员
		if (BeanUtils.isNotEmpty(specTriggerUserMap) && specTriggerUserMap.size() > 0) {
			// Trigger users are stored twice like the node users, once with the "sec_" prefix and
			// once without.
			cmd.addTransitVars("sec_bpm_trigger_users_", specTriggerUserMap);
			cmd.addTransitVars("bpm_trigger_users_", specTriggerUserMap);
		}

		cmd.addTransitVars("backHandMode", backHandMode);

		// Reject alone reads a separate destination parameter here; revoke is not handled in this
		// builder.
		if (ActionType.REJECT.getKey().equals(actionName)) {// 驳回候选值
			destination = RequestUtil.getString(request, "destination");// 驳回的节点
			if (StringUtil.isNotEmpty(destination)) {
				cmd.setDestination(destination);
			}
		}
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
		// The process instance is found through the task's engine instance id; its business key is
		// copied onto the command at the end.
		IBpmProcInst bpmInst = bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());

		// Data mode and business data are set only when form data was sent; otherwise the command
		// carries neither.
		if (StringUtil.isNotEmpty(busData)) {

			IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(po.getProcDefId());
			BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
			// Stays "table" when the global form type is none of INNER, URL_LOAD or FRAME.
			String dataSaveMode = "table";
			IExtForm globalForm = bpmProcExtendDefine.getGlobalForm();
			// A process without its own global form falls back to the parent process's global
			// form; if neither has one, the request fails with the form-configuration state.
			if (null == globalForm) {
				globalForm = BpmUtil.getParentGlobalForm(po.getProcInstId());
			}
			if (null == globalForm) {
				throw new BaseException(StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getCode(), StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getText());
			}
			FormCategory formCategory = globalForm.getType();
			if (FormCategory.INNER.equals(formCategory)) {
				ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
				// INNER forms take the save mode from the business-object definition and also get
				// form options from the form service.
				dataSaveMode = boDef.getSaveType();
				bpmFormService.setFormOptions(cmd, po.getProcDefId(), po.getNodeId(), bpmInst);
			} else if (FormCategory.URL_LOAD.equals(formCategory)) {
				dataSaveMode = "pair";
			} else if (FormCategory.FRAME.equals(formCategory)) {
				dataSaveMode = "pk";

			}

			cmd.setDataMode(dataSaveMode);
			// Keeps the data already set by handOpinion, which has the opinion entry removed, and
			// uses the raw data only when handOpinion set nothing.
			cmd.setBusData(StringUtil.isNotEmpty(cmd.getBusData()) ? cmd.getBusData() : busData);
		}

		// Only variables defined for this node are copied from the request, converted to their
		// declared types.
		Map<String, Object> vars = getTaskVars(po.getProcDefId(), po.getNodeId(), request);
		cmd.setVariables(vars);

		cmd.setBusinessKey(bpmInst.getBizKey());

		return cmd;
	}

	/**
	 * Only variables defined for this node are read from the "vars" JSON. Each value is read as
	 * text. Empty values are skipped and the rest are converted to the defined data type. When
	 * the node defines no variables, an empty map is returned without parsing "vars".
	 */
	private Map<String, Object> getTaskVars(String procDefId, String nodeId, APIRequest request) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);
		if (BeanUtils.isEmpty(list)) {
			return params;
		}

		String vars = RequestUtil.getString(request, "vars");
		// A missing or empty "vars" value falls back to an empty map, so every defined variable is
		// simply skipped.
		Map<String, Object> varMap = JacksonUtil.toMap(vars);
		if (BeanUtils.isEmpty(varMap)) {
			varMap = new HashMap<String, Object>();
		}
		// 按变量定义转换请求中的变量值
		for (IBpmVariableDefine varDef : list) {
			// Example: a variable "amount" defined as a number with vars {"amount":"12"} becomes
			// the converted value 12; {"amount":""} leaves "amount" out of the map.
			String reqValue = MapUtil.getString(varMap, varDef.getKey());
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
		// Empty form data leaves the command's opinion and business data untouched.
		if (StringUtil.isEmpty(data)) {
			return;
		}
		String opinion = "";
		Map<String, Object> dataMap = JacksonUtil.toMap(data);
		// Without a "__form_opinion" entry the business data is not rewritten, so the builders
		// fall back to the raw data.
		if (!dataMap.containsKey("__form_opinion")) {
			return;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> opinionJson = (Map<String, Object>) MapUtil.get(dataMap, "__form_opinion", null, null);
		String opinionName = "";
		// The first entry with a non-empty value wins and its key becomes the opinion identity.
		// Example: {"deptOpinion":"","mgrOpinion":"OK"} sets identity "mgrOpinion" and opinion
		// "OK".
		for (Map.Entry<String, Object> entry : opinionJson.entrySet()) {
			opinionName = entry.getKey();
			opinion = MapUtil.getString(opinionJson, opinionName);
			if (StringUtil.isNotEmpty(opinion)) {
				cmd.setOpinionIdentity(opinionName);
				cmd.setApprovalOpinion(opinion);
				break;
			}
		}
		// The opinion block is removed and the rest is re-serialized into busData, even when every
		// opinion value was empty.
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
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// 获取任务数据
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			// A missing task returns ERROR_BPMN_TASK with the not-exist cause, not the no-task
			// state used elsewhere.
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
			NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
			// Without local node properties the defaults are a common jump with path and opinion
			// shown.
			String jumpType = (null != nodeAttributes) ? nodeAttributes.getJumpType() : "common";
			boolean hidePath = (null != nodeAttributes) ? nodeAttributes.isHidePath() : false;
			boolean hideOpinion = (null != nodeAttributes) ? nodeAttributes.isHideOpinion() : false;

			// The default statement is always looked up under the AGREE key, whatever actionName
			// says.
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
		// The gateways among the outgoing nodes are replaced by the nodes behind them before any
		// list is built.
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
			// agreeData passes a Collections.synchronizedMap here, and worker threads write into
			// this map at the same time.
			toAgreeMap.put("outgoingNodes", handlerSelectOutcomeNodes);
			// Each callable returns its failure instead of throwing, so the executor's results
			// hold either null or an exception for each task name.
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

		// A free jump may target any node of the definition except START nodes.
		if (jumpType.contains(JumpType.FREE.getKey())) {
			@SuppressWarnings("unchecked")
			List<IBpmNodeDefine> allNodeDef = (List<IBpmNodeDefine>) BeanUtils.copy(bpmDefineReader.findNode(defId));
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
		// END nodes are dropped from a copy, so the path list offers only real next steps.
		List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
		List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : pathOutgoingNodes) {
			if (NodeType.END.equals(bpmNodeDef.getType())) {
				removeList.add(bpmNodeDef);
			}
		}
		pathOutgoingNodes.removeAll(removeList);
		toAgreeMap.put("pathOutgoingNodes", pathOutgoingNodes);
		// Path-node users are always computed, whatever the jump type.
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
		// Every failure is logged and joined. Example: failures "A" and "B" give one
		// NotRequiredI18nException with ERROR_BPMN and message "A,B".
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

	/**
	 * 计算用户。
	 *
	 * @param task
	 * @param toAgreeMap
	 * @param nodeList
	 * @param key
	 */
	private void calcUsers(final BpmTaskPo task, Map<String, Object> toAgreeMap, final List<IBpmNodeDefine> nodeList, String key) {
		// An empty or null node list adds nothing to the map, so neither key appears.
		if (BeanUtils.isNotEmpty(nodeList)) {
			MultiTaskExecutor executor = null;
			ExecutorService executorService = null;
			// One thread per node: four candidate nodes give a pool of four.
			executorService = ExecutorServiceFactory.createFixedExecutorService(new ICalculateThreadSize() {
				@Override
				public int calculate() {
					return nodeList.size();
				}
			});
			String name = "bpm.node.user.transfer";
			executor = new MultiTaskExecutor(name, executorService);
			final ContextModelVo contextVo = ContextUtil.getContextVo();
			// Synchronized because every worker puts its node's users here at the same time; keys
			// are node ids.
			final Map<String, List<Map<String, String>>> userListMap = Collections.synchronizedMap(new HashMap<>());
			for (final IBpmNodeDefine nodeDef : nodeList) {
				executor.addTask("pathOutgoingNodesUsersMap", new Callable<Exception>() {
					@Override
					public Exception call() throws Exception {
						try {
							ContextUtil.setContextVo(contextVo);
							// Candidate identities are resolved for the node within this task's
							// process instance, then expanded into user maps.
							List<BpmIdentity> userList = bpmIdentityService.getByNode(task.getProcInstId(), nodeDef.getNodeId(), true);
							List<Map<String, String>> userMapList = bpmIdentityExtractService.extractUser(userList);
							userListMap.put(nodeDef.getNodeId(), userMapList);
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
			executor.start();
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
			// If any node fails, nothing is written to the map and the joined messages are thrown
			// instead.
			if (errorJoiner.length() > 0) {
			    int state = StateEnum.ERROR_BPMN.getCode();
			    throw new NotRequiredI18nException(state, errorJoiner.toString());
			}
			// The users go in twice: as a JSON string under key, and as the live map under key
			// plus "Object", for example "pathOutgoingNodesUsersMapObject".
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
		// Loads the instance's business data so the sign privilege rules can be checked against
		// it.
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
		// Task variables are read by task id and passed to the privilege check together with the
		// business data.
		Map<String, Object> variables = natTaskService.getVariables(task.getTaskId());
		User curUser = ContextUtil.getCurrentUser();
		List<PartyEntity> groups = new ArrayList<PartyEntity>();
		APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
		if (!entitysResult.isSuccess()) {
			// A failed party lookup is thrown with the service's own state and cause.
			throw new NotRequiredI18nException(entitysResult.getState(), entitysResult.getCause());
		}
		if (BeanUtils.isNotEmpty(entitysResult.getData())) {
			groups.addAll(entitysResult.getData());
		}
		List<String> gids = PartyUtil.partyToGroupId(groups);
		// Callers pass a SIGNTASK node, which is cast to SignNodeDefine here.
		List<PrivilegeMode> privilege = signService.getPrivilege(curUser.getUserId(), gids,  (SignNodeDefine) taskNodeDef, variables, dataObject);
		// ALL or DIRECT sets the flag to true; with any other privilege the key is left absent
		// rather than set to false.
		if (privilege.contains(PrivilegeMode.ALL) || privilege.contains(PrivilegeMode.DIRECT))
			toAgreeMap.put("directHandlerSign", true);
	}

	/**
	 * Recursively replaces exclusive, inclusive and parallel gateways with their targets. Example:
	 * [GW1 → (A, GW2 → (B, END))] gives [A, B, END]; a node reached through two gateways appears
	 * twice.
	 */
	private List<IBpmNodeDefine> handlerSelectOutgoingNodes(List<IBpmNodeDefine> outgoingNodes) {
		if (BeanUtils.isEmpty(outgoingNodes)) {
			// The shared empty list cannot be modified, which is why callers copy the result with
			// Lists.newArrayList before removing from it.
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
		// Empty arguments or an unknown task pass without a check.
		if (StringUtil.isEmpty(taskId) || StringUtil.isEmpty(action)) {
			return;
		}

		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task == null) {
			return;
		}

		boolean mark = false;
		User defaultUser = ContextUtil.getCurrentUser();

		// Super users skip the membership checks and go straight to the button check.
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
			// pgId is set when one of the user's groups is an executor of the task; in that case the
			// per-handler check below is skipped.
			if (BeanUtils.isNotEmpty(partyGroups)) {
				// The task's assignments are reloaded for each of the user's groups, and a group
				// that is an executor sets pgId.
				for (PartyGroupPo partyGroupPo : partyGroups) {
					String pgIdTemp = partyGroupPo.getId();
					BpmTaskAssignRepository bpmTaskAssignRepository = AppUtil.getBean(BpmTaskAssignRepository.class);
					List<BpmTaskAssignPo> bpmTaskAssignPos = bpmTaskAssignRepository.getByTask(taskId);
					for (BpmTaskAssignPo bpmTaskAssignPo : bpmTaskAssignPos) {
						String executorId = bpmTaskAssignPo.getExecutor();
						if (StringUtil.isNotEmpty(executorId) && executorId.equals(pgIdTemp)) {
							pgId = pgIdTemp;
						}
					}
				}
			}

			// 如果groupId为空，则逐个判断任务的处理人。
			if (!StringUtil.isNotEmpty(pgId)) {
				APIResult<List<DefaultPartyUserPo>> usersResult = null;
				List<DefaultPartyUserPo> userList = null;

				// Party executors are expanded to their member users; plain user entries are
				// compared by id. The first match ends the loop.
				for (Map<String, String> user : users) {
					// 判断分组
					if ("party".equals(user.get("type"))) {
						String type = user.get("partyType");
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

			// Users with a running change on the task, such as a transfer, also count as handlers,
			// even after the checks above failed.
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
			// Example: action "endProcess" passes only if a button with alias "endProcess" is
			// available to this user on this node.
			for (Button button : buttons) {
				if (action.equals(button.getAlias())) {
					return;
				}
			}
		}

		// Every path that does not find a matching button ends here with a plain Exception, which
		// callers report as ERROR_BPMN_TASK.
		throw new Exception(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.validatePression"));
	}

	private boolean containsUser(List<DefaultPartyUserPo> userList, User defaultUser) {
		// A null or empty member list never contains the user; otherwise users are matched by user
		// id.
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
			// Permission is checked before the task is loaded, so an unknown task can fail as a
			// permission error first.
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
			// "pre" walks the execution history before the current task's node.
			List<IBpmNodeDefine> hisBpmNodeDefs = BpmExecUtil.getHistoryListBpmNodeDefine(currExec, procDefId, nodeId, "pre");
			// The set removes duplicate node definitions (equal by node id), keeping the history order (nearest first).
			hisBpmNodeDefs = new ArrayList<IBpmNodeDefine>(new LinkedHashSet<IBpmNodeDefine>(hisBpmNodeDefs));

			Iterator<IBpmNodeDefine> iterator = hisBpmNodeDefs.iterator();
			while (iterator.hasNext()) {
				IBpmNodeDefine iBpmNodeDefine = iterator.next();
				// The current node is removed, compared case-insensitively, so the task cannot be
				// rejected to itself.
				if (iBpmNodeDefine.getNodeId().equalsIgnoreCase(nodeId)) {//删除当前节点
					iterator.remove();
				}
			}
			//校验驳回策略
			IBpmNodeDefine currNode =  bpmDefineReader.getNode(procDefId, nodeId);
			String rejectType = currNode.getLocalProperties().getRejectType();

			// A forbidden reject type throws PermissionException; this method's single catch still
			// reports it as ERROR_BPMN_TASK.
			if ("forbidden".equalsIgnoreCase(rejectType)) {//禁止驳回
				throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
			}
			//驳回段
			String rejectSection = currNode.getLocalProperties().getRejectSection();
			//判断驳回段是否为空
			if (StringUtil.isNotBlank(rejectType) && "section".equalsIgnoreCase(rejectType) && StringUtil.isNotBlank(rejectSection)) {
				//取出段中的各个节点ID
				List<String> sections = Arrays.asList(rejectSection.split(","));
				// A section reject keeps only the listed nodes. Example: section
				// "UserTask1,UserTask3" and history [UserTask3, UserTask2, UserTask1] give
				// [UserTask3, UserTask1].
				Iterator<IBpmNodeDefine> sectionIterator = hisBpmNodeDefs.iterator();
				while (sectionIterator.hasNext()) {
					IBpmNodeDefine iBpmNodeDefine = sectionIterator.next();
					if (!sections.contains(iBpmNodeDefine.getNodeId())) {//节点id不在驳回段中，则删除
						sectionIterator.remove();
					}

				}
			}

			List<IBpmNodeDefine> bpmExecUserNode = new ArrayList<IBpmNodeDefine>();
			List<IBpmNodeDefine> bpmExecGoMapUserNode = new ArrayList<IBpmNodeDefine>();
			List<String> nodeids = new ArrayList<String>();
			String procInstId = task.getProcInstId();
			for (IBpmNodeDefine node : hisBpmNodeDefs) {
				// Only user tasks are offered, and nodeids keeps each node id once even if it was
				// run several times.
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
			// Rejecting to the starter also runs a check on the task's position relative to
			// parallel or inclusive gateways; its failure is reported as ERROR_BPMN_TASK.
			BpmUtil.validationBetweenParallelOrInclusiveGateway(taskId);
			// The shared helper only checks the reject type and loads a default statement; no
			// history nodes are returned for these two entries.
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

	/**
	 * Fills the caller's result: a missing task sets error fields and returns, and a forbidden
	 * reject type throws to the caller's catch.
	 */
	private void toReject(String taskId,APIResult<Map<String, Object>> result) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		
		if (BeanUtils.isEmpty(task)) {
			result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
			result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
			result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.done"));
			return;
		}
		
		IBpmNodeDefine currNode = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		String rejectType = currNode.getLocalProperties().getRejectType(); 
		if("forbidden".equalsIgnoreCase(rejectType)){
			throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
		}
		
		// The statement key is always REJECT, for both the starter and the previous-step entries.
		BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ActionType.REJECT.getKey(), ContextUtil.getCurrentUserId());
		
		Map<String, Object> toRejectMap=Maps.newHashMap();
		toRejectMap.put("taskId", taskId);
		toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
		result.setData(toRejectMap);
	}
	@ApiOperation(value = "驳回", notes = "驳回")
	public APIResult<Map<String, Object>> toRejectToStart(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// Uses the button-alias check in validatePression rather than BpmPermissionUtil, so
			// the node must show a reject-to-start button to this user.
			validatePression(taskId,ActionType.REJECT_TO_START.getKey());
			
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toRejectToStart"));
				return result;
			}
			
			IBpmNodeDefine currNode = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
			String rejectType = currNode.getLocalProperties().getRejectType(); 
			if("forbidden".equalsIgnoreCase(rejectType)){
				throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
			}
			
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ActionType.REJECT_TO_START.getKey(), ContextUtil.getCurrentUserId());
			
			Map<String, Object> toRejectMap=Maps.newHashMap();
			toRejectMap.put("taskId", taskId);
			toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
			
			result.setData(toRejectMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	
	@ApiOperation(value = "跳转添加会签任务", notes = "跳转添加会签任务")
	public APIResult<Map<String, Object>> toAddSignTask(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId){
		APIResult<Map<String, Object>> result=new APIResult<Map<String, Object>>();

		try {
			// On a permission failure the error is set, but the taskId variable below is still
			// added.
			BpmPermissionUtil.validatePermission(taskId, "addSign", ContextUtil.getCurrentUserId());
			// The available message types are passed to the client as one string built by
			// NotifyUtil.
			String messageTypes=NotifyUtil.buildMessageTypeListString();
			result.addVariable("messageTypes", messageTypes);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(),e);
		}
		result.addVariable("taskId", taskId);
		return result;
	}
	@ApiOperation(value = "会签任务-补签", notes = "会签任务-补签", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> doAddSignTask(@ApiParam(name="doAddSignTaskVo",value="操作的数据",required=true) @RequestBody(required=true)  DoAddSignTaskVo doAddSignTaskVo){
		APIResult<Void> result = new APIResult<Void>();
		String taskId = doAddSignTaskVo.getTaskId();
		String userId = doAddSignTaskVo.getAddSignTaskUserId();
		String messageType = doAddSignTaskVo.getMessageType();
		String addReason = doAddSignTaskVo.getAddReason();
		User curUser=ContextUtil.getCurrentUser();
		try {
			// User ids and message types are split on commas; a null value fails at the split and
			// is reported as ERROR_BPMN_TASK.
			ResultMessage addSignResult =signService.addSignTask(curUser.getUserId(), ContextUtil.isSuper(), taskId, userId.split(","), messageType.split(","), addReason);
			
			// A non-success ResultMessage gives ERROR_BPMN_TASK with a cause that joins the
			// failure text and the service's message with ",".
			if(addSignResult.getResult() == ResultMessage.SUCCESS){
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.success"));
			}else{
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(StringUtil.build(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.failure"),",",addSignResult.getMessage()));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "跳转到终止流程界面", notes = "跳转到终止流程界面")
	public APIResult<Map<String, Object>> toEndProcess(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId){
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// Each comma-separated task id must pass the "endProcess" button check; the first
			// failing id stops the loop.
			String[] ids = StringUtil.split(taskId, ",");
			for (String id : ids) {
				validatePression(id,"endProcess");
			}
			
			// The default statement is looked up under the manual-end status key.
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ProcInstStatus.STATUS_MANUAL_END.getKey(), ContextUtil.getCurrentUserId());
			
			Map<String, Object> toEndProcessMap=Maps.newHashMap();
			toEndProcessMap.put("taskId", taskId);
			toEndProcessMap.put("defaultCommonStatment", defaultCommonStatment);
			
			result.setData(toEndProcessMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "终止流程", notes = "终止流程", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> doEndProcess(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@ApiParam(name = "messageType", value = "messageType",required = false) @RequestParam(name = "messageType",required = false) String messageType,
			@ApiParam(name = "endReason", value = "endReason",required = false) @RequestParam(name = "endReason",required = false) String endReason){
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Ends the processes of all listed tasks as the current user; the catches below map
			// each known failure to its state.
			bpmTaskManagerService.endProcessByTaskIds(taskId, messageType, endReason, ContextUtil.getCurrentUser().getUserId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "终止流程/apply", notes = "终止流程/apply", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> doEndProcess(@ApiParam(name = "endProcessVo", value = "终止流程值对象", required = true) @RequestBody(required = true) EndProcessVo endProcessVo){
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Same as the parameter version, with task ids, message type and reason taken from the
			// request body.
			bpmTaskManagerService.endProcessByTaskIds(endProcessVo.getTaskIds(), endProcessVo.getMessageType(), endProcessVo.getEndReason(), ContextUtil.getCurrentUser().getUserId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	
	@ApiOperation(value = "流程图", notes = "流程图")
	public APIResult<Map<String, Object>> flowImage(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String id){
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmTaskPo bpmTask = null;
			BpmDefLayout bpmDefLayout = null;
			IBpmProcInst bpmProcInst = null;
			// With an empty id nothing is loaded; reading the instance id below then fails, and
			// the result carries ERROR_BPMN_TASK.
			if (StringUtil.isNotEmpty(id)) {
				bpmTask = bpmTaskRepository.get(id);
				bpmProcInst = bpmInstService.getProcInst(bpmTask.getProcInstId());
				// The layout is built for this task and the current user.
				bpmDefLayout = this.diagramService.getLayoutByDefId(bpmTask,ContextUtil.getCurrentUserId());
			}
			// The status colour legend is returned alongside the layout.
			List<BpmProcessStatusColor> list = FlowStatusColorUtil.getProcessStatusColorList();

			Map<String, Object> flowImageMap=Maps.newHashMap();
			flowImageMap.put("bpmProcInst", bpmProcInst);
			flowImageMap.put("instId", bpmProcInst.getId());
			flowImageMap.put("bpmDefLayout", bpmDefLayout);
			flowImageMap.put("statusColorList", list);
			
			result.setData(flowImageMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;	
	}
	@ApiOperation(value = "获取流程实例中指定节点的审批意见", notes = "获取流程实例中指定节点的审批意见")
	public APIResult<Map<String, Object>> nodeApproval(
			@ApiParam(name = "taskId", value = "taskId", required = false) @RequestParam(name = "taskId", required = false) String taskId,
			@ApiParam(name = "instId", value = "instId", required = false) @RequestParam(name = "instId", required = false) String instId,
			@ApiParam(name = "bizKey", value = "bizKey", required = false) @RequestParam(name = "bizKey", required = false) String bizKey,
			@ApiParam(name = "nodeId", value = "nodeId", required = true) @RequestParam(name = "nodeId", required = true) String nodeId){
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			//taskId获取instId
			if (BeanUtils.isNotEmpty(taskId)) {
				BpmTaskPo bpmTask = bpmTaskRepository.get(taskId);
				instId = bpmTask == null ? instId : bpmTask.getProcInstId();
			}
			
			//taskId和instId都为空时，按bizKey查找流程实例
			if (BeanUtils.isEmpty(taskId) && BeanUtils.isEmpty(instId) && BeanUtils.isNotEmpty(bizKey)) {
				IBpmProcInst po=bpmProcInstRepository.getByDefKeyBizKey(null,bizKey);
				if(BeanUtils.isNotEmpty(po)){
					instId=po.getId();
				}
			}
			
			//获取审批意见列表，并查询出审批意见的审批人的姓名
			Map<String, Object> data = bpmApprovalService.setApprovalerName(bpmApprovalService.getNodeApprovalMap(instId, nodeId));
			data.put("instId", instId);
			data.put("nodeId", nodeId);
			// The show count comes from the "bpm.node.user.show.count" property, defaulting to 5;
			// a non-numeric value fails and gives ERROR_BPMN_TASK.
			int bpmNodeUserShowCount=Integer.valueOf(AppUtil.getProperty("bpm.node.user.show.count", "5"));
			data.put("bpmNodeUserShowCount", bpmNodeUserShowCount);
			
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "获取流程实例中指定节点的审批人", notes = "获取流程实例中指定节点的审批人")
	@SuppressWarnings("unchecked")
	public APIResult<Map<String,Object>> nodeExecutor(
			@ApiParam(name="instId",value ="instId",required = true)@RequestParam(name="instId",required = true)String instId,
			@ApiParam(name="nodeId",value ="nodeId",required = true)@RequestParam(name="nodeId",required = true)String nodeId,
			@ApiParam(name="approvalId",value ="approvalId",required = false)@RequestParam(name="approvalId",defaultValue = "",required = false)String approvalId){
		APIResult<Map<String,Object>> result = new APIResult<Map<String,Object>>();
		try {
			Map<String,Object> nodeExecutorMap=Maps.newHashMap();
			Map<String,Object> data =bpmApprovalService.getNodeApprovalMap(instId,nodeId);
			
			// With an approvalId the loop keeps the qualified executors of the last matching
			// approval; if none matches, data is null while hasApproval is still true.
			if(StringUtil.isNotEmpty(approvalId)){
				List<IBpmTaskApproval> approvalList=(List<IBpmTaskApproval>)data.get("data");
				List<QualifiedExecutor> qeList=null;
				for(IBpmTaskApproval approval:approvalList){
					if(approval.getId().equals(approvalId)){
						qeList=approval.getQualifiedExecutor();
					}
				}
				nodeExecutorMap.put("data", qeList);
				nodeExecutorMap.put("hasApproval", true);
			}else{
				nodeExecutorMap.put("hasApproval", false);
				// Without an approvalId the raw approval list is returned and hasApproval is
				// false.
				nodeExecutorMap.put("data", data.get("data"));
			}
			result.setData(nodeExecutorMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程任务-指定执行人", notes = "流程任务-指定执行人", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<Void> assignee(
			@ApiParam(name = "taskId", value = "taskId,多个逗号分隔", required = true) @RequestParam(name = "taskId", required = true) String[] taskIdArr,
			@ApiParam(name = "userId", value = "userId,多个逗号分隔", required = true) @RequestParam(name = "userId", required = true) String[] userIdArr) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Both comma-separated parameters are split into arrays by Spring before reaching the
			// domain call.
			bpmTaskDomain.assignee(taskIdArr, userIdArr);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.assignee"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程任务-锁定", notes = "流程任务-锁定", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<Void> lock(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			String userId = ContextUtil.getCurrentUserId();
			// Any existing lock blocks a new one, even the caller's own; the cause names the
			// holder, or a fixed fallback name when the user record is empty.
			String lockUser = this.bpmTaskRepository.isLock(taskId);
			if (StringUtil.isNotEmpty(lockUser)) {
				User user = null;
				APIResult<PartyUserPo> userResult = this.partyUserService.get(lockUser);
				if (userResult.isSuccess()){
					user = userResult.getData();
				} else {
					result.setState(userResult.getState());
					result.setCause(userResult.getCause());
					return result;
				}
				String userName = BeanUtils.isEmpty(user) ? "未知" : user.getFullname();
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lock", userName));
				return result;
			}
			// The task is read with the for-update flag, which is switched off right after this
			// one read.
			this.bpmTaskRepository.setForUpdate();
			BpmTaskPo po = this.bpmTaskRepository.get(taskId);
			this.bpmTaskRepository.removeForUpdate();
			// The caller becomes the lock user before the domain lock call.
			po.setLockUser(userId);
			this.bpmTaskDomain.lock(po);

			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lockSuccess"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}
	
	@ApiOperation(value = "流程任务-解锁", notes = "流程任务-解锁", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<Void> unlock(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			String userId = ContextUtil.getCurrentUserId();
			// Super users skip the lock-holder check and may unlock any task.
			if (!ContextUtil.isSuper()) {
				// A non-empty result blocks the unlock, and that user's name goes into the cause.
				String lockUser = this.bpmTaskRepository.isLockByUserId(taskId, userId);
				if (StringUtil.isNotEmpty(lockUser)) {
					User user = null;
					APIResult<PartyUserPo> userResult = this.partyUserService.get(lockUser);
					if (userResult.isSuccess()){
						user = userResult.getData();
					} else {
						result.setState(userResult.getState());
						result.setCause(userResult.getCause());
						return result;
					}
					String userName = BeanUtils.isEmpty(user) ? "未知" : user.getFullname();
					result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
					result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
					result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.unlock", userName));
					return result;
				}
			}
			this.bpmTaskRepository.setForUpdate();
			BpmTaskPo po = this.bpmTaskRepository.get(taskId);
			this.bpmTaskRepository.removeForUpdate();
			po.setLockUser(userId);
			this.bpmTaskDomain.unlock(po);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.unlockSuccess"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	@ApiOperation(value = "流程任务-挂起", notes = "流程任务-挂起", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<Void> suspendProcess(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			BpmTaskPo task = this.bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspendProcess"));
				return result;
			}
			// Suspends the whole process instance, found through the task's engine instance id.
			this.bpmInstService.suspendProcInst(task.getBpmnInstId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		}
		return result;
	}
	@ApiOperation(value = "流程任务-恢复", notes = "流程任务-恢复", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<Void> recoverProcess(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recoverProcess"));
				return result;
			}
			// Recovers the process instance found through the task's engine instance id.
			bpmInstService.recoverProcInst(task.getBpmnInstId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	@ApiOperation(value = "流程任务-批量挂起", notes = "流程任务-批量挂起", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<Void> batchSuspendProcess(
			@ApiParam(name = "taskIds", value = "任务taskIds", required = true) @RequestParam(name = "taskIds", required = true) String taskIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The raw comma-separated task id string is passed through to the instance service.
			this.bpmInstService.batchSuspendProcInst(taskIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	@ApiOperation(value = "流程任务-批量恢复", notes = "流程任务-批量恢复", extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<Void> batchRecoverProcess(@ApiParam(name = "taskIds", value = "任务taskIds", required = true) @RequestParam(name = "taskIds", required = true) String taskIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The task id string is passed on unchanged, as in batch suspend.
			bpmInstService.batchRecoverProcInst(taskIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	// Delegation stays hidden unless the definition allows transfer and the task has no running change.
	private boolean isHiddenDelegate(BpmTaskPo task) {
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(task.getProcDefId());
		BpmDefineAttributes attributes = procDefine.getBpmProcExtendDefine().getExtendAttributes();
		// A definition without extend attributes counts as not allowing transfer, so delegation is
		// hidden.
		boolean allow = attributes != null && attributes.isAllowTransTo();
		if (allow) {
			List<BpmTaskChangePo> chgList = this.bpmTaskChangeRepository.findByTask(task.getId(), "running");
			if (BeanUtils.isEmpty(chgList)) {
				return false;
			}
			return true;
		}
		return true;
	}

	@ApiOperation(value = "任务办理数据(同意、反对、弃权)", notes = "任务办理数据(同意、反对、弃权)")
	public APIResult<Void> agreeData(@ApiParam(name="bpmActionAgreeDataVo",value="任务办理数据请求对象",required = true)@RequestBody(required = true) BpmTaskAgreeDataVo bpmActionAgreeDataVo) {
		APIResult<Void> result = new APIResult<Void>();
		
		try {
			String taskId = bpmActionAgreeDataVo.getTaskId();
			String actionName = bpmActionAgreeDataVo.getActionName();
			String busData = bpmActionAgreeDataVo.getBusData();

			// Synchronized because handlePath's worker threads write candidate-user entries into
			// this map.
			Map<String, Object> resultMap = Collections.synchronizedMap(new HashMap<String, Object>());
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			
			if (BeanUtils.isEmpty(task)) {
				// Thrown rather than returned, so the no-task catch below reports it as
				// ERROR_BPMN_NO_TASK.
				throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.notExist"));
			}

			BpmPermissionUtil.validatePermission(taskId, actionName, ContextUtil.getCurrentUserId());
			
			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();
			
	    	resultMap.put("taskId",taskId);
	    	resultMap.put("actionName",actionName);
	    	
			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
			
			if (!"abandon".equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
				notAbandon(task, bpmProcessInstance, resultMap, taskNodeDef);
			}
			
			NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
			String jumpType = nodeAttributes !=null?nodeAttributes.getJumpType():"common";
			boolean hidePath = nodeAttributes !=null?nodeAttributes.isHidePath():false;
			boolean hideOpinion = nodeAttributes !=null?nodeAttributes.isHideOpinion():false;
			// All three flags start as "N". indexOf is used, so "common,select" sets common and
			// select to "Y" and leaves free as "N".
			resultMap.put("jumpTypeCommon", "N");
			resultMap.put("jumpTypeSelect", "N");
			resultMap.put("jumpTypeFree", "N");
			if (jumpType.indexOf("common") >= 0) {
				resultMap.put("jumpTypeCommon", "Y");
			}
			if (jumpType.indexOf("select") >= 0) {
				resultMap.put("jumpTypeSelect", "Y");
			}
			if (jumpType.indexOf(JumpType.FREE.getKey()) >= 0) {
				resultMap.put("jumpTypeFree", "Y");
			}
			//读取任务变量是否有指定下一步节点
			NatTaskService natTaskService =  AppUtil.getBean(NatTaskService.class);
			// A preset "targetNodeId_" task variable hides the path and turns off node selection,
			// whatever the node allows.
			String targetNodeId = (String)natTaskService.getVariable(taskId, "targetNodeId_");
			if(StringUtil.isNotBlank(targetNodeId)){
				hidePath=true;
				resultMap.put("jumpTypeSelect", "N");
			}
			
			resultMap.put("jumpType", jumpType);
			resultMap.put("hidePath", hidePath);
			resultMap.put("hideOpinion", hideOpinion);
			// Only agree, oppose and abandon build the path data and set success to 1; any other
			// action returns the flags with success 0.
			if(NodeStatus.AGREE.getKey().equals(actionName) || NodeStatus.OPPOSE.getKey().equals(actionName)|| NodeStatus.ABANDON.getKey().equals(actionName)){
		    	// setCmd runs first and places a command carrying the submitted business data in
		    	// the engine context; handlePath then computes the candidate users.
		    	setCmd(task, defId, busData);
				handlePath(task, defId, resultMap, taskNodeDef, jumpType);
				resultMap.put("success",1);
			}else{
				resultMap.put("success",0);
			}
			
			// The map is returned through the result's variables, not its data field.
			result.setVariables(resultMap);
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	private void setCmd(BpmTaskPo task,String defId, String busData) {
		IBpmProcInst bpmProcInst  = bpmProcInstRepository.get(task.getProcInstId());
		// Business data is read from the top instance, which parent processes share with their
		// sub-processes.
		IBpmProcInst topInstance = bpmProcInstRepository.getTopBpmProcInst(bpmProcInst);
		IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		BpmProcExtendDefine bpmProcessDefExt = (BpmProcExtendDefine) bpmProcessDef.getBpmProcExtendDefine();
		ProcBoDefine boDef = bpmProcessDefExt.getBoDefine();
		
		String key = boDef.getKey();
		Map<String, DataObjectModel> map = new HashMap<String, DataObjectModel>();
		// 表单数据入库
		if (StringUtil.isNotBlank(key)) {
			String saveType = boDef.getSaveType();
			DataObjectModel dataObject = bpmBoService.getDataObjectModelByInst(topInstance);
			// With save type "instance", a new data object is built from busData. It takes the key
			// of the instance's first business link, plus the new object's definition and data.
			// Other save types merge busData into the existing object.
			if (saveType.equals("instance")) {
				List<BpmBusRelPo> busLinks = bpmBusRelRepository.getByInst(task.getProcInstId());
				String busKey = "";
				if (BeanUtils.isNotEmpty(busLinks)) {
					busKey = busLinks.get(0).getBusinesskey();
				}
				DataObjectModel nDataObject = null;
				// iBPMSForm 实现
				APIResult<DataObjectModel> dataObjectResult = boInstanceService.createDataObject(new DataObjectVo(key, boDef.getVersion(), busData));
				if(!dataObjectResult.isSuccess()){
					throw new NotRequiredI18nException(dataObjectResult.getState(),dataObjectResult.getCause());
				}
				nDataObject = dataObjectResult.getData();
				dataObject.setId(busKey);
				dataObject.setBoDef(nDataObject.getBoDef());
				dataObject.setData(nDataObject.getData());
			} else {
				dataObject.setNewData(busData);
				boInstanceService.mergeDataObject(dataObject);
			}
			// The data object is stored under its business-object definition code.
			if(BeanUtils.isNotEmpty(dataObject))
			map.put(dataObject.getBoDef().getCode(),dataObject);
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// The command targets the top instance and is not finished here; it is only placed in the
		// engine context.
		cmd.setInstId(topInstance.getId());
		cmd.setBusData(busData);
		cmd.addTransitVars("bo_inst_",map);
		// 与引擎相关
		BpmnContextUtil.setActionCmd(cmd);
    	
	}

	@Override
    @ApiOperation(value = "流程动作-批量同意", notes = "流程动作-批量同意",extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
    public APIResult<Void> agreeBatch(@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
        APIResult<Void> result = new APIResult<Void>();
        IbpsTaskFinishCmd cmd = null;
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        String localId = UniqueIdUtil.getId();
        String step = "stop watch agreeBatch";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
        try {
            // Passing taskIds instead of taskId puts getCmd on the batch path, which skips form
            // validation and the per-task lookup.
            cmd = getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(), agreeBatchVo.getVariableMap(),agreeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled())
                logger.debug("complete:{}", cmd.getTaskIds());

            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForBatch");
            validator = validationForBatch(cmd);
            // Each comma-separated id gets its own validator entry; one conflict fails the whole
            // batch with the handling state.
            validation(validator, cmd.getTaskIds().split(","));

            StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTasks");
            bpmTaskActionService.finishTasks(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
            return result;
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
            return result;
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
            return result;
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
            return result;
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
            return result;
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
            return result;
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
            // The stopwatch is printed after the validator is released, on every exit.
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return result;
    }

	@Override
    @ApiOperation(value = "流程动作-异步批量同意", notes = "流程动作-异步批量同意",hidden = true,extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
    public APIResult<Void> agreeBatchAsync(@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
        APIResult<Void> result = new APIResult<Void>();
        IbpsTaskFinishCmd cmd = null;
        try {
            // Same command as agreeBatch, but handed to the async service without validation; any
            // failure becomes ERROR_BPMN_TASK.
            cmd = getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(), agreeBatchVo.getVariableMap(),agreeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled())
                logger.debug("complete:{}", cmd.getTaskId());

            bpmTaskActionService.finishTasksAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

	@ApiOperation(value = "流程动作-同意", notes = "流程动作-同意",extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> agree(@ApiParam(name="agreeVo",value="同意动作参数对象",required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {
		APIResult<Void> result = new APIResult<Void>();
        IbpsTaskFinishCmd cmd = null;
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        String localId = UniqueIdUtil.getId();
        String step = "stop watch agree";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
        try {
            // A single-task command: getCmd loads the task, sets data mode and variables, and
            // copies the business key.
            cmd = getCmd(agreeVo.getTaskId(), null,  agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(), agreeVo.getVariableMap(),agreeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled())
                logger.debug("complete:{}", cmd.getTaskId());

            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
            validator = validationForCount(cmd);
            validation(validator, cmd.getTaskId());

            StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.agree", ""));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
            return result;
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
            return result;
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
            return result;
        } catch (NoTaskException e) {
            // Only this action formats the no-task text with the task id; the others pass the text
            // as it is.
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), agreeVo.getTaskId()), e);
            return result;
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
            return result;
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
            return result;
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return result;
	}

    /**
     * 流程动作-异步同意
     */
    @Signature
    @ApiOperation(value = "流程动作-异步同意", notes = "流程动作-异步同意", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    public APIResult<Void> agreeAsync(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {
        APIResult<Void> result = new APIResult<>();
        try {
            // The async variant skips validation and reports only that the command was submitted.
            IbpsTaskFinishCmd cmd = getCmd(agreeVo.getTaskId(), null, agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(), agreeVo.getVariableMap(), agreeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 流程动作-保存
     */
    @Signature
    @ApiOperation(value = "流程动作-保存", notes = "流程动作-保存", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    public APIResult<Void> save(@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo) {
        APIResult<Void> result = new APIResult<>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;

        String localId = UniqueIdUtil.getId();
        String step = "stop watch agree";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
        try {
            // The action name is fixed to SAVE, with no opinion or node users and version 0, so
            // only form data and variables are carried.
            IbpsTaskFinishCmd cmd = getCmd(saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(), null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap(), saveVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
            validator = validationForCount(cmd);
            validation(validator, cmd.getTaskId());

            StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.saveAction"));

        } catch (LockedTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), ex);
            return result;
        } catch (SuspendException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), ex);
            return result;
        } catch (PermissionException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), ex);
            return result;
        } catch (NoTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), ex);
            return result;
        } catch (HandlingTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), ex);
            return result;
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
            return result;
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return result;
    }

    /**
     * 流程动作-异步保存
     */
    @Signature
    @ApiOperation(value = "流程动作-异步保存", notes = "流程动作-异步保存", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    public APIResult<Void> saveAsync(@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo) {
        APIResult<Void> result = new APIResult<>();
        try {
            // Same save command as the synchronous endpoint, handed to the async service without
            // validation.
            IbpsTaskFinishCmd cmd = getCmd(saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(), null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap(), saveVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 流程动作-撤销
     */
    @Signature
    @ApiOperation(value = "流程动作-撤销", notes = "流程动作-撤销", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    public APIResult<Void> revoke(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody(required = true) BpmActionRevokeVo revokeVo) {
        APIResult<Void> result = new APIResult<>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;

        String localId = UniqueIdUtil.getId();
        String step = "stop watch revoke";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
        try {
            // No form data is passed; for a REVOKE action getCmd takes the destination from the
            // request, and backHandMode is added as a transit variable.
            IbpsTaskFinishCmd cmd = getCmd(revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, revokeVo.getBackHandMode(), revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
            validator = validationForCount(cmd);
            validation(validator, cmd.getTaskId());

            StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), ex);
            return result;
        } catch (SuspendException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), ex);
            return result;
        } catch (PermissionException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), ex);
            return result;
        } catch (NoTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), ex);
            return result;
        } catch (HandlingTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), ex);
            return result;
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
            return result;
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return result;
    }

    /**
     * 流程动作-异步撤销
     */
    @Signature
    @ApiOperation(value = "流程动作-异步撤销", notes = "流程动作-异步撤销", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    public APIResult<Void> revokeAsync(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody(required = true) BpmActionRevokeVo revokeVo) {
        APIResult<Void> result = new APIResult<>();
        try {
            // The async revoke builds the same command and skips validation.
            IbpsTaskFinishCmd cmd = getCmd(revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, revokeVo.getBackHandMode(), revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 流程动作-反对
     */
    @ApiOperation(value = "流程动作-反对", notes = "流程动作-反对", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> oppose(@ApiParam(name = "opposeVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeVo opposeVo) {
        APIResult<Void> result = new APIResult<>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // Oppose passes the same fields as agree and takes the same validate-then-finish path,
            // without the stopwatch.
            IbpsTaskFinishCmd cmd = getCmd(opposeVo.getTaskId(), null, opposeVo.getActionName(), null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null, opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(), opposeVo.getVariableMap(), opposeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            validator = validationForCount(cmd);
            validation(validator, cmd.getTaskId());

            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), ex);
            return result;
        } catch (SuspendException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), ex);
            return result;
        } catch (PermissionException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), ex);
            return result;
        } catch (NoTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), ex);
            return result;
        } catch (HandlingTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), ex);
            return result;
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
            return result;
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 流程动作-异步反对
     */
    @Signature
    @ApiOperation(value = "流程动作-异步反对", notes = "流程动作-异步反对", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    public APIResult<Void> opposeAsync(@ApiParam(name = "opposeVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeVo opposeVo) {
        APIResult<Void> result = new APIResult<>();
        try {
            // Submitted to the async service without validation.
            IbpsTaskFinishCmd cmd = getCmd(opposeVo.getTaskId(), null, opposeVo.getActionName(), null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null, opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(), opposeVo.getVariableMap(), opposeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 流程动作-批量反对
     */
    @ApiOperation(value = "流程动作-批量反对", notes = "流程动作-批量反对", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> opposeBatch(@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo) {
        APIResult<Void> result = new APIResult<>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // Batch oppose uses the taskIds path of getCmd and validates each comma-separated id.
            IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            validator = validationForBatch(cmd);
            validation(validator, cmd.getTaskIds().split(","));

            bpmTaskActionService.finishTasks(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), ex);
            return result;
        } catch (SuspendException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), ex);
            return result;
        } catch (PermissionException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), ex);
            return result;
        } catch (NoTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), ex);
            return result;
        } catch (HandlingTaskException ex) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), ex);
            return result;
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
            return result;
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

	@ApiOperation(value = "流程动作-异步批量反对", notes = "流程动作-异步批量反对", hidden= true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> opposeBatchAsync(
			@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true)@RequestBody(required = true) final BpmActionOpposeBatchVo opposeBatchVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The async batch variant skips validation.
			IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskIds());
			}
			bpmTaskActionService.finishTasksAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程动作-弃权", notes = "流程动作-弃权", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> abandon(
			@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true)@RequestBody(required = true) final BpmActionAbandonVo abandonVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// The catch branches here set the state without returning; control then runs finally
			// and reaches the common return.
			IbpsTaskFinishCmd cmd = getCmd(abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null, null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap(), abandonVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = validationForCount(cmd);
			validation(validator, cmd.getTaskId());
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			/**
			 * 处理补偿
			 */
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}
	
	@ApiOperation(value = "流程动作-异步弃权", notes = "流程动作-异步弃权", hidden= true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> abandonAsync(
			@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true)@RequestBody(required = true) final BpmActionAbandonVo abandonVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The async abandon builds the same command and skips validation.
			IbpsTaskFinishCmd cmd = getCmd(abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null, null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap(), abandonVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskId());
			}
			bpmTaskActionService.finishTaskAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程动作-触发流程", notes = "流程动作-触发流程", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> trigger(
			@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true)@RequestBody(required = true) final BpmActionTriggerVo triggerVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The trigger passes the action alias, the multi-instance node and the trigger users
			// with version 0. There is no validator, so every failure is reported as
			// ERROR_BPMN_TASK.
			IbpsTaskFinishCmd cmd = getCmd(triggerVo.getTaskId(), null, triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null, triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null, triggerVo.getDestination(), triggerVo.getVariableMap(), triggerVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskId());
			}
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程动作-异步触发流程", notes = "流程动作-异步触发流程", hidden= true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> triggerAsync(
			@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true)@RequestBody(required = true) final BpmActionTriggerVo triggerVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Same trigger command, finished asynchronously.
			IbpsTaskFinishCmd cmd = getCmd(triggerVo.getTaskId(), null, triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null, triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null, triggerVo.getDestination(), triggerVo.getVariableMap(), triggerVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskId());
			}
			bpmTaskActionService.finishTaskAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程动作-驳回", notes = "流程动作-驳回", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> reject(
			@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true)@RequestBody(required = true) final BpmActionRejectVo rejectVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		final String localId = UniqueIdUtil.getId();
		final String step = "stop watch reject";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		try {
			// No node users are passed, so the jump stays common; the reject destination comes
			// from the request through getCmd's reject branch.
			IbpsTaskFinishCmd cmd = getCmd(rejectVo.getTaskId(), null, rejectVo.getActionName(), null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null, rejectVo.getVersion(), null, rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap(), rejectVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskId());
			}
			StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
			validator = validationForCount(cmd);
			validation(validator, cmd.getTaskId());
			StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			/**
			 * 处理补偿
			 */
			HandlerValidationUtil.processAfterInvoke(validator);
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}
		return result;
	}
	
	@ApiOperation(value = "流程动作-异步驳回", notes = "流程动作-异步驳回", hidden= true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> rejectAsync(
			@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true)@RequestBody(required = true) final BpmActionRejectVo rejectVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The async reject builds the same command and skips validation.
			IbpsTaskFinishCmd cmd = getCmd(rejectVo.getTaskId(), null, rejectVo.getActionName(), null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null, rejectVo.getVersion(), null, rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap(), rejectVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskId());
			}
			bpmTaskActionService.finishTaskAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程动作-驳回发起人", notes = "流程动作-驳回发起人", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> rejectToStarter(
			@ApiParam(name = "rejectStarterVo", value = "驳回发起人参数对象", required = true)@RequestBody(required = true) final BpmActionRejectStarterVo rejectStarterVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// The gateway-position check runs before the command is built, and its failure goes
			// through the typed catches below.
			BpmUtil.validationBetweenParallelOrInclusiveGateway(rejectStarterVo.getTaskId());
			IbpsTaskFinishCmd cmd = getCmd(rejectStarterVo.getTaskId(), null, rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null, null, null, rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(), rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap(), rejectStarterVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = validationForCount(cmd);
			validation(validator, cmd.getTaskId());
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			/**
			 * 处理补偿
			 */
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}
	
	@ApiOperation(value = "流程动作-异步驳回发起人", notes = "流程动作-异步驳回发起人", hidden= true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> rejectToStarterAsync(
			@ApiParam(name = "rejectStarterVo", value = "驳回发起人参数对象", required = true)@RequestBody(required = true) final BpmActionRejectStarterVo rejectStarterVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The async variant skips both the gateway check and validation.
			IbpsTaskFinishCmd cmd = getCmd(rejectStarterVo.getTaskId(), null, rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null, null, null, rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(), rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap(), rejectStarterVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskId());
			}
			bpmTaskActionService.finishTaskAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="流程动作-驳回上一步", notes="流程动作-驳回上一步", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> rejectToPrevious(@ApiParam(name="rejectPreviousVo", value="驳回上一步参数对象", required=true) @RequestBody(required=true) BpmActionRejectPreviousVo rejectPreviousVo) {
		APIResult<Void> result=new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator =null;
		try {
			//'taskId','actionName','opinion','data','version','backHandMode','destination',"variableMap","isSaveBusinessData
			IbpsTaskFinishCmd cmd=getCmd(rejectPreviousVo.getTaskId(),null,rejectPreviousVo.getActionName(),null,rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(),null,null,null,rejectPreviousVo.getVersion(), null,rejectPreviousVo.getBackHandMode(),rejectPreviousVo.getDestination(),rejectPreviousVo.getVariableMap(),rejectPreviousVo.getIsSaveBusinessData());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator=validationForCount(cmd);
			validation(validator, cmd.getTaskId());
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {// 任务已锁定
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {// 任务已挂起
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {// 没有权限处理
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {// 任务已删除
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {// 任务正在处理中
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {// 流程处理异常
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		}
		finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value="流程动作-异步驳回上一步", notes="流程动作-异步驳回上一步", hidden = true, extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> rejectToPreviousAsync(@ApiParam(name="rejectPreviousVo", value="驳回上一步参数对象", required=true) @RequestBody(required=true) BpmActionRejectPreviousVo rejectPreviousVo) {
		APIResult<Void> result=new APIResult<Void>();
		try {
			//'taskId','actionName','opinion','data','version','backHandMode','destination',"variableMap","isSaveBusinessData
			IbpsTaskFinishCmd cmd=getCmd(rejectPreviousVo.getTaskId(),null,rejectPreviousVo.getActionName(),null,rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(),null,null,null,rejectPreviousVo.getVersion(), null,rejectPreviousVo.getBackHandMode(),rejectPreviousVo.getDestination(),rejectPreviousVo.getVariableMap(),rejectPreviousVo.getIsSaveBusinessData());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			bpmTaskActionService.finishTaskAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		}  catch (Exception e) {// 流程处理异常
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	/**
	 * Builds one command for a single task (taskId) or a batch (taskIds). Only the single-task
	 * form loads the task to set data mode, node variables and the business key.
	 */
	private IbpsTaskFinishCmd getCmd(String taskId, String taskIds, String actionName, String actionAlias, String opinion, String busData, String nodeUsers, String triggerMultiInstance, String triggerUsers, int pageVersion,  String directHandlerSign, String backHandMode,
			String requestDestination,Map<String,String> varMap,Boolean isSaveBusinessData) {

		String jumpType = "common";
		String destination ="";
	
		if(StringUtil.isNotBlank(nodeUsers)){
			List<Map> nodeUserList=JacksonUtil.getDTOList(nodeUsers, Map.class);
			
			if(BeanUtils.isNotEmpty(nodeUserList)){
				Object jt=nodeUserList.get(0).get("jumpType");
				Object nid=nodeUserList.get(0).get("nodeId");
				jumpType=new String(jt==null?"": jt.toString());
				destination=new String(nid==null?"": nid.toString());
				Object executors=nodeUserList.get(0).get("executors");
				
				// An empty executor list is allowed when the chosen node is an end event of the
				// task's definition. Example:
				// {"jumpType":"select","nodeId":"EndEvent1","executors":[]} passes if EndEvent1 is
				// an end node; batch calls have no taskId, so they always fail here.
				boolean isEndEvent=isEndEvent(taskId,destination);
				if(BeanUtils.isEmpty(executors) && !isEndEvent){//选人并且执行人为空报错
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(), StateEnum.ERROR_BPMN_TASK_NO_USER.getText());
				}
			}
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// The calling thread's request attributes and logging MDC are stored on the command, which
		// the async services receive too.
		cmd.setServletRequestAttributes((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
		cmd.setMDC(LogUtil.getMDC());
		User curUser =ContextUtil.getCurrentUser();
		if (null==curUser) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText());
		}
		//设置当前IP地址
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		//设置当前用户
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper());
		cmd.setVersion(pageVersion);
		// The raw jump type, node users and trigger values are kept on the command alongside the
		// transit variables derived below.
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		cmd.setTriggerMultiInstance(triggerMultiInstance);
		cmd.setTriggerUsers(triggerUsers);
		//设置回退模式
		cmd.setBackHandMode(backHandMode);
		cmd.setDirectHandlerSign(directHandlerSign);
		// taskId wins when both are given; the batch path also turns on skipFormValidation.
		if (StringUtil.isNotBlank(taskId)) {
			cmd.setTaskId(taskId);
		} else if (StringUtil.isNotBlank(taskIds)) {
			cmd.setTaskIds(taskIds);
			// 多个任务时跳过表单校验
			cmd.setSkipFormValidation(true);
		}
		cmd.setActionName(actionName);
		cmd.setActionAlias(actionAlias);
		if ((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotEmpty(destination)) {
			cmd.setDestination(destination);
		}
		// 存放指定的执行人的变量信息
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0) {
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap);
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		//存放多实例触发的节点Id
		if (StringUtil.isNotBlank(triggerMultiInstance)) {
			cmd.addTransitVars("triggerMultiInstance", triggerMultiInstance);
		}
		// 存放多实例触发多少节点的执行人的变量信息
		Map<String, List<BpmIdentity>> specTriggerUserMap = BpmIdentityUtil.getBpmIdentity(triggerUsers);
		if (BeanUtils.isNotEmpty(specTriggerUserMap) && specTriggerUserMap.size() > 0) {
			cmd.addTransitVars("sec_bpm_trigger_users_", specTriggerUserMap);
			cmd.addTransitVars("bpm_trigger_users_", specTriggerUserMap);
		}
		
		cmd.addTransitVars("backHandMode", backHandMode);
		
		// 设置退回到的节点ID；
		if (ActionType.REJECT.getKey().equals(actionName) || ActionType.REVOKE.getKey().equals(actionName)) {
			destination=requestDestination;
			if (StringUtil.isNotEmpty(destination)) {
				cmd.setDestination(destination);
			}
		}
		if("true".equals(directHandlerSign)) {
			cmd.addTransitVars("signDirect", "1");
		}
		// 处理意见
		cmd.setApprovalOpinion(opinion);
		// 表单数据。
		handOpinion(busData, cmd);
		// Batch commands skip this block, so they carry no data mode, node variables or business
		// key.
		if (StringUtil.isNotBlank(taskId)) {
			BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
			if(BeanUtils.isEmpty(po)){
				throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", taskId));
			}
			IBpmProcInst bpmInst=bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());
			if (StringUtil.isNotEmpty(busData)) {
				IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef=bpmDefineReader.getBpmProcDefine(po.getProcDefId());
				@SuppressWarnings("deprecation")
				BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
				String dataSaveMode="table";
				IExtForm globalForm=bpmProcExtendDefine.getGlobalForm();
				if(null==globalForm){//如果全局表单为空
					//取父流程的全局表单
					globalForm=BpmUtil.getParentGlobalForm(po.getProcInstId());
				}
				if (null==globalForm) {
					throw new BaseException(StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getCode(), StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getText());
				}
				FormCategory formCategory=globalForm.getType();
				if (FormCategory.INNER.equals(formCategory)) {
					ProcBoDefine boDef=bpmProcExtendDefine.getBoDefine();
					dataSaveMode=boDef.getSaveType();
					bpmFormService.setFormOptions(cmd, po.getProcDefId(), po.getNodeId(), bpmInst);
				}else if(FormCategory.URL_LOAD.equals(formCategory)){
					dataSaveMode="pair";
				}else if(FormCategory.FRAME.equals(formCategory)){
					dataSaveMode="pk";
				}
				cmd.setDataMode(dataSaveMode);
				// Prefers busData already rewritten by handOpinion, without its opinion block,
				// over the raw data.
				cmd.setBusData(StringUtil.isNotEmpty(cmd.getBusData()) ? cmd.getBusData() : busData);
			}
			// Node variables come from the request's varMap and are converted by
			// BpmCmdVariableUtil against the node's variable definitions.
			Map<String, Object> vars=getTaskVars(po.getProcDefId(), po.getNodeId(), varMap);
			cmd.setVariables(vars);
			cmd.setBusinessKey(bpmInst.getBizKey());
		}
		
		//存入是否保存业务数据变量
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd,isSaveBusinessData);
		
		return cmd;
	}
	
	/**
	 * 该节点是否为结束节点
	 * @param taskId
	 * @param destination
	 * @return
	 */
	private boolean isEndEvent(String taskId,String destination) {
		boolean isEndEvent=false;
		// A blank taskId gives false without a lookup; an unknown task throws NoTaskException.
		if (StringUtil.isNotBlank(taskId)) {
			BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
			if(BeanUtils.isEmpty(po)){
				throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", taskId));
			}
			List<IBpmNodeDefine> ends=bpmDefineReader.findEndEvent(po.getProcDefId());
			
			for (IBpmNodeDefine end : ends) {
				// Node ids must match exactly; a destination that matches no end node leaves the
				// result false.
				if(end.getNodeId().equals(destination)) {
					isEndEvent=true;
					break;
				}
			}
		}
		return isEndEvent;
	}
	/**
	 * 获取当前任务节点的全局变量值
	 * @param procDefId
	 * @param nodeId
	 * @param varMap
	 * @return
	 */
	private Map<String,Object> getTaskVars(String procDefId, String nodeId,Map<String,String> varMap) {
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);
		Map<String, Object> params = new HashMap<String, Object>();
		// A node with no variable definitions returns an empty map and ignores varMap.
		if (BeanUtils.isEmpty(list)) {
			return params;
		}
		return BpmCmdVariableUtil.setGlobalVariable(varMap, list, params);
	}
	@Override
	@ApiOperation(value="根据用户查询任务", notes="根据用户查询任务")
	public APIResult<APIPageList<BpmTaskPo>> queryByUserId(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)
	@RequestBody(required = true)  APIRequest request){
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			List<PartyEntity> pes = new ArrayList<PartyEntity>();
			// Defaults to the current user when the request names none.
			String userId = request.getParameter("userId");
			if(StringUtil.isEmpty(userId)){
				userId=ContextUtil.getCurrentUserId();
			}
			APIResult<List<PartyEntityPo>> data=partyEntityService.findByUserId(userId);
			List<PartyEntityPo> peps=null;
			// A failed party lookup copies its state and cause onto the result and returns.
			if(data.isSuccess()){
				peps=data.getData();
			}else{
				result.setState(data.getState());
				result.setCause(data.getCause());
				return result;
			}
			pes.addAll(peps);
			// The user's party entities are turned into a group map for that user, which the
			// repository query uses together with the filter.
			Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);
			List<BpmTaskPo> bpmTaskList = bpmTaskRepository.queryByUser(userId, groups, queryFilter);
			APIPageList<BpmTaskPo> pageList = getAPIPageList(bpmTaskList);
			result.setData(pageList);
		}catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

}
