package com.lc.ibps.bpmn.provider;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {
	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);

	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;

	@Resource
	@Lazy
	private BpmTaskActionService bpmTaskActionService;

	/**
	 * Finishes several tasks in one call. The specific task exceptions each map to their own state
	 * code, and anything else maps to ERROR_BPMN_TASK.
	 */
	@ApiOperation(value = "处理任务(批量)", notes = "处理任务(批量)", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> completeBatch(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<>();
		String taskIds = RequestUtil.getString(request, "taskIds");
		if (logger.isDebugEnabled()) {
			logger.debug("completeBatch:{}", taskIds);
		}
		// Declared before the try so the finally block can hand it on; it stays null if building
		// the command throws first.
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			validator = this.validationForBatch(cmd);
			// Each comma-separated id is checked on its own. Java's split drops trailing empties,
			// so "a,,b," gives ["a", "", "b"]. Any error becomes a HandlingTaskException, reported
			// as ERROR_BPMN_HANDLING_TASK.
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
			// Runs on every exit, including the early returns in the catch blocks, so validator
			// state set up for these task ids is always processed after the call.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}
	private IHandlerValidator<UniqueHandlerValidation> validationForBatch(IbpsTaskFinishCmd cmd) {
		// Builds the label used in validation messages: a blank id gives "", an id with no stored
		// task gives the id itself, otherwise the task subject.
		Function<String, String> executionForMessage = id -> {
			if (StringUtil.isBlank(id)) {
				return "";
			}
			BpmTaskPo tmp = this.bpmTaskRepository.get(id);
			return BeanUtils.isNotEmpty(tmp) ? tmp.getSubject() : id;
		};
		// Uniqueness is keyed by "bpm.task" together with the action name.
		IHandlerValidator<UniqueHandlerValidation> validator = HandlerValidationUtil.createUniqueHandlerValidator2("bpm.task", cmd.getActionName(), null, executionForMessage);
		return validator;
	}
	private IHandlerValidator<UniqueHandlerValidation> validationForCount(IbpsTaskFinishCmd cmd) {
		Function<String, String> executionForMessage = id -> {
			if (StringUtil.isBlank(id)) {
				return "";
			}
			BpmTaskPo tmp = this.bpmTaskRepository.get(id);
			return BeanUtils.isNotEmpty(tmp) ? tmp.getSubject() : id;
		};
		IHandlerValidator<UniqueHandlerValidation> validator = HandlerValidationUtil.createUniqueHandlerValidator2("bpm.task", cmd.getActionName(), null, executionForMessage);
		return validator;
	}
	/**
	 * Throws when the validator reports any error; a null result counts as no error.
	 */
	private void validation(IHandlerValidator<UniqueHandlerValidation> validator, String... taskIds) {
		HandlerValidationErrors errors = validator.validate(taskIds);
		if (null != errors && errors.hasError()) {
			throw new HandlingTaskException(errors.toString());
		}
	}

	/**
	 * Unlike completeBatch, no uniqueness validation runs here, and every failure maps to
	 * ERROR_BPMN_TASK.
	 */
	@ApiOperation(value = "异步处理任务(批量)", notes = "异步处理任务(批量)", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> completeBatchAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<>();
		String taskIds = RequestUtil.getString(request, "taskIds");
		if (logger.isDebugEnabled()) {
			logger.debug("completeBatch:{}", taskIds);
		}
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			bpmTaskActionService.finishTasksAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Single-task counterpart of completeBatch, validating only the one task id from the command.
	 */
	@ApiOperation(value = "处理任务", notes = "处理任务", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> complete(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequest(request);
			validator = this.validationForCount(cmd);
			validation(validator, cmd.getTaskId());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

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

	/**
	 * No uniqueness validation and no per-exception state codes; every failure maps to
	 * ERROR_BPMN_TASK.
	 */
	@ApiOperation(value = "异步处理任务", notes = "异步处理任务", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> completeAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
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


	/**
	 * Builds the finish command for a batch from request fields plus the current user and client
	 * IP.
	 */
	private IbpsTaskFinishCmd getCmdFromRequestForBatch(APIRequest request) {
		// Defaults to "" so the command always carries a non-null id list for the later split.
		String taskIds = RequestUtil.getString(request, "taskIds", "");
		String actionName = RequestUtil.getString(request, "actionName");
		String opinion = RequestUtil.getString(request, "opinion");
		String busData = RequestUtil.getString(request, "data");
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		String directHandlerSign = RequestUtil.getString(request, "directHandlerSign");
		String backHandMode =RequestUtil.getString(request, "backHandMode");
		// Defaults used when nodeUsers is absent or parses to an empty list.
		String jumpType = "common";
		String destination = "";
		if (StringUtil.isNotEmpty(nodeUsers)) {
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				// Only the first nodeUsers entry decides the jump type and target node.
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				jumpType = new String(jt == null ? "" : jt.toString());
				destination = new String(nid == null ? "" : nid.toString());
				Object executors = nodeUserList.get(0).get("executors");
				// A first entry without executors stops the request with ERROR_BPMN_TASK_NO_USER.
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
		// The target node applies only to select or free jumps with a non-empty node id. Otherwise
		// the command keeps no destination from nodeUsers.
		if ((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotEmpty(destination))
			cmd.setDestination(destination);
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0)
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		// Added on every call, whatever value the request holds.
		cmd.addTransitVars("backHandMode", backHandMode);
		// For a reject action, a non-empty "destination" field overrides any target taken from
		// nodeUsers, because it is set afterwards.
		if (ActionType.REJECT.getKey().equals(actionName)) {
			destination = RequestUtil.getString(request, "destination");
			if (StringUtil.isNotEmpty(destination))
				cmd.setDestination(destination);
		}
		// Only the exact lowercase string "true" turns on direct signing.
		if ("true".equals(directHandlerSign))
			cmd.addTransitVars("signDirect", "1");
		//设置审批意见
		cmd.setApprovalOpinion(opinion);
		// Runs after the opinion is set, so handOpinion sees it on the command.
		this.handOpinion(busData,cmd);
		return cmd;
	}

}
