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
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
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
 * Exposes the task actions behind both task service interfaces. Every action builds an
 * IbpsTaskFinishCmd with getCmd. The synchronous variants validate the command before finishing
 * the task, map each known task exception to its own StateEnum code, and release the validator in
 * finally. The async variants skip validation and report every failure as ERROR_BPMN_TASK.
 */
@Api(value = "流程任务控制类", tags = "流程任务")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

    private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);

    @Resource
    @Lazy
    private BpmTaskActionService bpmTaskActionService;

    /**
     * 流程动作-异步同意
     */
    @Signature
    @ApiOperation(value = "流程动作-异步同意", notes = "流程动作-异步同意", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    public APIResult<Void> agreeAsync(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {
        APIResult<Void> result = new APIResult<>();
        try {
            // The arguments are positional, so they must stay in getCmd's order. The agree action
            // carries the caller's version, node users and direct-handler sign, which save and
            // revoke replace with 0 or null.
            IbpsTaskFinishCmd cmd = getCmd(agreeVo.getTaskId(), null, agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(), agreeVo.getVariableMap(), agreeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            // Only exceptions thrown while building the command or handing it to finishTaskAsync
            // reach the catch below.
            bpmTaskActionService.finishTaskAsync(cmd);
            // The reply uses the submit message key, not the complete key that the synchronous
            // actions use.
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            // Async actions have no per-exception mapping, so a locked, suspended or missing task
            // surfaces here as the generic ERROR_BPMN_TASK.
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
        // This starts as null and is assigned only after getCmd succeeds, so the finally block can
        // be reached with a null validator.
        IHandlerValidator<UniqueHandlerValidation> validator = null;

        // A fresh id per request keys this request's stopwatch, so overlapping requests do not mix
        // their step timings.
        String localId = UniqueIdUtil.getId();
        String step = "stop watch agree";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
        try {
            // Save always uses the SAVE node status as its action name, with version 0 and no
            // opinion, node users or destination.
            IbpsTaskFinishCmd cmd = getCmd(saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(), null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap(), saveVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
            // The validator is stored before validation runs, so finally processes it even when
            // validation throws.
            validator = validationForCount(cmd);
            // The check runs before finishTask, so a request that fails validation never reaches
            // the task service.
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
            // Revoke passes the caller's back-hand mode and destination, and it sends no form data
            // or node users.
            IbpsTaskFinishCmd cmd = getCmd(revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, revokeVo.getBackHandMode(), revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
            // This uses the same single-task validation as save, keyed by the command's task id.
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
            // Like the other async actions, this runs no validation before handing off the
            // command.
            IbpsTaskFinishCmd cmd = getCmd(revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, null, revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData());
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
        // Oppose validates the same way as save and revoke, but it records no stopwatch timings.
        try {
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
            // A batch has no single task id. Instead, getTaskIds supplies one comma-separated
            // string, passed in the second position.
            IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                // This logs the raw comma-separated id string, not a single task id.
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            // The batch uses validationForBatch rather than validationForCount, so the whole list
            // is handled by one validator.
            validator = validationForBatch(cmd);
            // Java's split drops trailing empty strings but keeps inner ones, and it does not
            // trim. For example, "t1,t2," gives [t1, t2], "t1,,t2" gives [t1, "", t2], and "t1,
            // t2" gives [t1, " t2"]. If the command has no id string, this throws a
            // NullPointerException, which is reported as ERROR_BPMN_TASK.
            validation(validator, cmd.getTaskIds().split(","));

            // All listed tasks go to the task service in one finishTasks call, after validation of
            // the whole list.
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
            // The batch validator is released here on every path, including a failure inside
            // finishTasks.
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

}
