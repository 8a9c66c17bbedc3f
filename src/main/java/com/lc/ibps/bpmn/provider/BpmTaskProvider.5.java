package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.bpmn.utils.NotifyUtil;
import com.lc.ibps.bpmn.vo.EndProcessVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = { "流程任务" }, value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService,IBpmTaskMgrService{
	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	@Lazy
	private BpmProcInstService bpmInstService;
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private SignService signService;
	@Resource
	@Lazy
	private BpmTaskManagerService bpmTaskManagerService;
	@Resource
	@Lazy
	private DiagramService diagramService;
	@Resource
	@Lazy
	private BpmApprovalService bpmApprovalService;
	
	@Resource
	@Lazy
	private BpmCommonStatmentService bpmCommonStatmentService;
	@Resource
	@Lazy
	private BpmInstRepository bpmProcInstRepository;
	private void toReject(String taskId,APIResult<Map<String, Object>> result) {
		BpmTaskPo task = (BpmTaskPo) bpmTaskRepository.get(taskId);
		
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
			validatePression(taskId,ActionType.REJECT_TO_START.getKey());
			
			BpmTaskPo task = (BpmTaskPo) bpmTaskRepository.get(taskId);
			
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
			BpmPermissionUtil.validatePermission(taskId, "addSign", ContextUtil.getCurrentUserId());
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
			ResultMessage addSignTask =signService.addSignTask(curUser.getUserId(), ContextUtil.isSuper(), taskId, userId.split(","), messageType.split(","), addReason);
			
			if(addSignTask.getResult() ==1){
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.success"));
			}else{
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(StringUtil.build(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.failure"),",",addSignTask.getMessage()));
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
			String[] ids = StringUtil.split(taskId, ",");
			for (String id : ids) {
				validatePression(id,"endProcess");
			}
			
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
			if (StringUtil.isNotEmpty(id)) {
				bpmTask = (BpmTaskPo) bpmTaskRepository.get(id);
				bpmProcInst = bpmInstService.getProcInst(bpmTask.getProcInstId());
				bpmDefLayout = this.diagramService.getLayoutByDefId(bpmTask,ContextUtil.getCurrentUserId());
			}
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
				BpmTaskPo bpmTask = (BpmTaskPo) bpmTaskRepository.get(taskId);
				instId = bpmTask.getProcInstId();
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
			int bpmNodeUserShowCount=Integer.valueOf(AppUtil.getProperty("bpm.node.user.show.count", "5"));
			data.put("bpmNodeUserShowCount", bpmNodeUserShowCount);
			
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
}
