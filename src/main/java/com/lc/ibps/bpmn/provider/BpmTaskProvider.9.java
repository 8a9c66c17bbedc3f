package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Exposes task actions (oppose, abandon, trigger, reject, reject to starter) as endpoints. Each
 * returns an APIResult and never throws: exceptions are turned into a state code on the result.
 * Synchronous variants finish the task before returning. Async variants only hand the command to
 * BpmTaskActionService and report that it was submitted.
 */
@Service
@Api(tags="流程任务", value="流程任务控制类")
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {
	
	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);
	
	@Resource
	@Lazy
	private BpmTaskActionService bpmTaskActionService;
	
	
	/**
	 * Batch form: the command carries the id list from getTaskIds and a null single task id. No
	 * per-task validation runs here, and any failure is reported under the generic ERROR_BPMN_TASK
	 * code.
	 */
	@ApiOperation(value = "流程动作-异步批量反对", notes = "流程动作-异步批量反对", hidden= true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> opposeBatchAsync(
			@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true)@RequestBody(required = true) final BpmActionOpposeBatchVo opposeBatchVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// getCmd is positional with fifteen arguments. The nulls mark fields this action does
			// not use, so keep the slots in order when editing any of these calls.
			IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskIds());
			}
			bpmTaskActionService.finishTasksAsync(cmd);
			// Async actions answer with the "submit" message, synchronous ones with "complete".
			// The result only covers building and handing off the command, not the later outcome.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	/**
	 * Synchronous abandon: it validates the task through a handler validator, finishes it, and
	 * always runs the compensation step afterwards.
	 */
	@ApiOperation(value = "流程动作-弃权", notes = "流程动作-弃权", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> abandon(
			@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true)@RequestBody(required = true) final BpmActionAbandonVo abandonVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmd(abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null, null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap(), abandonVo.getIsSaveBusinessData());
			if(logger.isDebugEnabled()){
				logger.debug("complete:{}", cmd.getTaskId());
			}
			// If getCmd or validationForCount throws, validator is still null when the finally
			// block hands it to processAfterInvoke.
			validator = validationForCount(cmd);
			// Runs before finishTask, so a rejected check stops the task from being completed.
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
	
	/**
	 * Unlike abandon and reject, trigger skips the handler validation and the compensation step.
	 * Every failure maps to ERROR_BPMN_TASK.
	 */
	@ApiOperation(value = "流程动作-触发流程", notes = "流程动作-触发流程", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> trigger(
			@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true)@RequestBody(required = true) final BpmActionTriggerVo triggerVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Version is fixed at 0, and opinion and node users are not passed. The
			// trigger-specific multi-instance flag and trigger users fill their own slots.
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
		// A fresh id per call keeps this request's stopwatch apart from concurrent reject calls on
		// the same thread-local store.
		final String localId = UniqueIdUtil.getId();
		final String step = "stop watch reject";
		// Timed phases run in this order: getCmd, then validationForCount (which covers validation
		// too), then finishTask. Each stopAndStartNewLocal closes the previous phase.
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		try {
			// Reject passes backHandMode in the twelfth slot. Node users and the direct handler
			// sign are left null.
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
			// Printing in finally means the timing is still emitted when a step throws; the phase
			// open at that moment is the last one shown.
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}
		return result;
	}
	
	/**
	 * Async reject has no handler validation, stopwatch or compensation step. Only exceptions
	 * raised while submitting are caught here.
	 */
	@ApiOperation(value = "流程动作-异步驳回", notes = "流程动作-异步驳回", hidden= true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}) 
	@Signature
	@Override
	public APIResult<Void> rejectAsync(
			@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true)@RequestBody(required = true) final BpmActionRejectVo rejectVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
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
			// The gateway check runs before the command is built, and anything it throws goes
			// through the same catch chain. The async variant does not make this check.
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
}
