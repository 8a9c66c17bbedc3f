package com.lc.ibps.bpmn.provider;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.nat.task.NatTaskService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.form.api.IBoInstanceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Task-handling provider. Every action endpoint returns an APIResult instead of throwing, and maps
 * each known engine exception to its own error state.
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
	private BpmBoService bpmBoService;

	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;

	@Resource
	@Lazy
	private BpmTaskActionService bpmTaskActionService;

	@Resource
	@Lazy
	private NatTaskService natTaskService;

	@Resource
	@Lazy
	private BpmBusRelRepository bpmBusRelRepository;

	@Resource
	@Lazy
	private BpmInstRepository bpmProcInstRepository;

	@Autowired
	@Lazy
	protected IBoInstanceService boInstanceService;

	/**
	 * Builds the dialog data for an agree, oppose or abandon action. The "success" flag is 1 only
	 * for those three action names. Any other name still gets the jump and path flags but no
	 * command and no path handling.
	 */
	@ApiOperation(value = "任务办理数据(同意、反对、弃权)", notes = "任务办理数据(同意、反对、弃权)")
	public APIResult<Void> agreeData(@ApiParam(name="bpmActionAgreeDataVo",value="任务办理数据请求对象",required = true)@RequestBody(required = true) BpmTaskAgreeDataVo bpmActionAgreeDataVo) {
		APIResult<Void> result = new APIResult<Void>();
		
		try {
			String taskId = bpmActionAgreeDataVo.getTaskId();
			String actionName = bpmActionAgreeDataVo.getActionName();
			String busData = bpmActionAgreeDataVo.getBusData();

			Map<String, Object> resultMap = new HashMap<String, Object>();
			// A missing task ends here with the no-task state, before any permission or definition
			// lookup.
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			
			if (BeanUtils.isEmpty(task)) {
				throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.notExist"));
			}

			// Runs before any definition or instance is read, so a user without permission gets
			// the permission state rather than data about the node.
			BpmPermissionUtil.validatePermission(taskId, actionName, ContextUtil.getCurrentUserId());
			
			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();
			
	    	resultMap.put("taskId",taskId);
	    	resultMap.put("actionName",actionName);
	    	
			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
			
			// Countersign nodes need extra handling for every action except "abandon". This
			// compares the literal string, not NodeStatus.ABANDON.
			if (!"abandon".equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
				notAbandon(task, bpmProcessInstance, resultMap, taskNodeDef);
			}
			
			NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
			// Nodes without local properties fall back to "common" with path and opinion shown.
			// The string may hold several types, so each flag below is a substring test. For
			// example, "common,select" sets both jumpTypeCommon and jumpTypeSelect to Y.
			String jumpType = nodeAttributes !=null?nodeAttributes.getJumpType():"common";
			boolean hidePath = nodeAttributes !=null?nodeAttributes.isHidePath():false;
			boolean hideOpinion = nodeAttributes !=null?nodeAttributes.isHideOpinion():false;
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
			// A next node already stored on the task overrides the node settings. The path is
			// hidden and select is turned off, but the raw jumpType string is still returned
			// unchanged.
			String targetNodeId = (String)natTaskService.getVariable(taskId, "targetNodeId_");
			if(StringUtil.isNotBlank(targetNodeId)){
				hidePath=true;
				resultMap.put("jumpTypeSelect", "N");
			}
			
			resultMap.put("jumpType", jumpType);
			resultMap.put("hidePath", hidePath);
			resultMap.put("hideOpinion", hideOpinion);
			// setCmd must run before handlePath, because it stores the finish command in the
			// engine context.
			if(NodeStatus.AGREE.getKey().equals(actionName) || NodeStatus.OPPOSE.getKey().equals(actionName)|| NodeStatus.ABANDON.getKey().equals(actionName)){
		    	setCmd(task, defId, busData);
				handlePath(task, defId, resultMap, taskNodeDef, jumpType);
				resultMap.put("success",1);
			}else{
				resultMap.put("success",0);
			}
			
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
	
	/**
	 * Saves the submitted form data and puts a finish command into the engine context. The command
	 * and the data object both come from the top-level instance, so subprocess tasks write to
	 * their root instance.
	 */
	private void setCmd(BpmTaskPo task,String defId, String busData) {
		IBpmProcInst bpmProcInst  = bpmProcInstRepository.get(task.getProcInstId());
		IBpmProcInst topInstance = bpmProcInstRepository.getTopBpmProcInst(bpmProcInst);
		IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		BpmProcExtendDefine bpmProcessDefExt = (BpmProcExtendDefine) bpmProcessDef.getBpmProcExtendDefine();
		ProcBoDefine boDef = bpmProcessDefExt.getBoDefine();
		
		String key = boDef.getKey();
		Map<String, DataObjectModel> map = new HashMap<String, DataObjectModel>();
		// 表单数据入库
		if (StringUtil.isNotBlank(key)) {
			// Form data is handled only when the process has a business object key. With no key,
			// the map stays empty but the command is still set.
			String saveType = boDef.getSaveType();
			DataObjectModel dataObject = bpmBoService.getDataObjectModelByInst(topInstance);
			// In "instance" mode a fresh data object is built from busData and given the id of the
			// first business relation. With no relation the id becomes "". In other modes busData
			// is merged into the existing object.
			if (saveType.equals("instance")) {
				List<BpmBusRelPo> busLinks = bpmBusRelRepository.getByInst(task.getProcInstId());
				String busKey = "";
				if (BeanUtils.isNotEmpty(busLinks)) {
					busKey = busLinks.get(0).getBusinesskey();
				}
				DataObjectModel nDataObject = null;
				// iBPMSForm 实现
				APIResult<DataObjectModel> dataObjectResult = boInstanceService.createDataObject(new DataObjectVo(key, boDef.getVersion(), busData));
				// A failed create is rethrown with the remote state and cause, so the caller sees
				// that state and message instead of a null data object.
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
			// The map is keyed by business object definition code and passed to the engine as
			// transit variable "bo_inst_".
			if(BeanUtils.isNotEmpty(dataObject))
			map.put(dataObject.getBoDef().getCode(),dataObject);
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setInstId(topInstance.getId());
		cmd.setBusData(busData);
		cmd.addTransitVars("bo_inst_",map);
		// 与引擎相关
		BpmnContextUtil.setActionCmd(cmd);
    	
	}

	/**
	 * Synchronous batch agree. The task ids arrive as one comma-separated string and are checked
	 * one by one before all of them are finished together.
	 */
	@Override
    @ApiOperation(value = "流程动作-批量同意", notes = "流程动作-批量同意",extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
    public APIResult<Void> agreeBatch(@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
        APIResult<Void> result = new APIResult<Void>();
        IbpsTaskFinishCmd cmd = null;
        // Stays null if getCmd throws. The finally block still hands it to processAfterInvoke.
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        String localId = UniqueIdUtil.getId();
        String step = "stop watch agreeBatch";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
        try {
            cmd = getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(), agreeBatchVo.getVariableMap(),agreeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled())
                logger.debug("complete:{}", cmd.getTaskIds());

            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForBatch");
            validator = validationForBatch(cmd);
            // Each id from the comma-separated list is validated, so one failing id stops the
            // whole batch before finishTasks runs.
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
            // Runs on success and after every early return in the catches, so validator state and
            // the local stop watch are always closed.
            HandlerValidationUtil.processAfterInvoke(validator);
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return result;
    }

	/**
	 * Asynchronous batch agree. It skips the per-task validation and timing used by agreeBatch.
	 * Only errors raised while building and submitting the command are reported, all as the
	 * generic task error. The message says the batch was submitted, not completed.
	 */
	@Override
    @ApiOperation(value = "流程动作-异步批量同意", notes = "流程动作-异步批量同意",hidden = true,extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
    public APIResult<Void> agreeBatchAsync(@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
        APIResult<Void> result = new APIResult<Void>();
        IbpsTaskFinishCmd cmd = null;
        try {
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

	/**
	 * Single-task agree. It builds the command, runs the per-task count validation, then finishes
	 * the task, timing each phase under one local stop watch.
	 */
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
            cmd = getCmd(agreeVo.getTaskId(), null,  agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(), agreeVo.getVariableMap(),agreeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled())
                logger.debug("complete:{}", cmd.getTaskId());

            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
            // Must run after getCmd, because it reads the task id from the built command.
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
            // Unlike the batch endpoints, the no-task message is formatted with the requested task
            // id.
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

}
