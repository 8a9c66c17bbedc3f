package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {
	@Lazy
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	
	@Lazy
	@Resource
	private BpmTask bpmTaskDomain;
	
	@Lazy
	@Resource
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	
	@Lazy
	@Resource
	private BpmProcInstService bpmInstService;
	
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	
	@Lazy
	@Resource
	private BpmApprovalService bpmApprovalService;
	
	@Autowired
	@Lazy
	private IPartyUserService partyUserService;
	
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
			String lockUser = this.bpmTaskRepository.isLock(taskId);
			if (StringUtil.isNotEmpty(lockUser)) {
				User user = null;
				APIResult<PartyUserPo> userResult = this.partyUserService.get(lockUser);
				if (userResult.isSuccess()){
					user = (User) userResult.getData();
				} else {
					result.setState(userResult.getState());
					result.setCause(userResult.getCause());
					return result;
				}
				String userName = BeanUtils.isEmpty(user) ? "未知" : user.getFullname();
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build(new Object[] { "state.",
						Integer.valueOf(StateEnum.ERROR_BPMN_TASK.getCode()) })));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lock",
						new Object[] { userName }));
				return result;
			}
			this.bpmTaskRepository.setForUpdate();
			BpmTaskPo po = (BpmTaskPo) this.bpmTaskRepository.get(taskId);
			this.bpmTaskRepository.removeForUpdate();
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
			if (!ContextUtil.isSuper()) {
				String lockUser = this.bpmTaskRepository.isLockByUserId(taskId, userId);
				if (StringUtil.isNotEmpty(lockUser)) {
					User user = null;
					APIResult<PartyUserPo> userResult = this.partyUserService.get(lockUser);
					if (userResult.isSuccess()){
						user = (User) userResult.getData();
					} else {
						result.setState(userResult.getState());
						result.setCause(userResult.getCause());
						return result;
					}
					String userName = BeanUtils.isEmpty(user) ? "未知" : user.getFullname();
					result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
					result.setMessage(I18nUtil.getMessage(StringUtil.build(new Object[] { "state.",
							Integer.valueOf(StateEnum.ERROR_BPMN_TASK.getCode()) })));
					result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.unlock",
							new Object[] { userName }));
					return result;
				}
			}
			this.bpmTaskRepository.setForUpdate();
			BpmTaskPo po = (BpmTaskPo) this.bpmTaskRepository.get(taskId);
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
			BpmTaskPo task = (BpmTaskPo) this.bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build(new Object[] { "state.",
						Integer.valueOf(StateEnum.ERROR_BPMN_TASK.getCode()) })));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspendProcess"));
				return result;
			}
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
			BpmTaskPo task = (BpmTaskPo) bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build(new Object[] { "state.",
						Integer.valueOf(StateEnum.ERROR_BPMN_TASK.getCode()) })));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recoverProcess"));
				return result;
			}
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
		boolean allow = attributes.isAllowTransTo();
		if (allow) {
			List<BpmTaskChangePo> chgList = this.bpmTaskChangeRepository.findByTask(task.getId(), "running");
			if (BeanUtils.isEmpty(chgList)) {
				return false;
			}
			return true;
		}
		return true;
	}
}
