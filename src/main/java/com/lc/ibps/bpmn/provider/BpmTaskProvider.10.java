package com.lc.ibps.bpmn.provider;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Api(tags={"流程任务"}, value="流程任务控制类")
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
	private BpmTaskActionService bpmTaskActionService;
	@Autowired
	@Lazy
	private IPartyEntityService partyEntityService;
	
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
				
				boolean isEndEvent=isEndEvent(taskId,destination);
				if(BeanUtils.isEmpty(executors) && !isEndEvent){//选人并且执行人为空报错
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(), StateEnum.ERROR_BPMN_TASK_NO_USER.getText());
				}
			}
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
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
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		cmd.setTriggerMultiInstance(triggerMultiInstance);
		cmd.setTriggerUsers(triggerUsers);
		//设置回退模式
		cmd.setBackHandMode(backHandMode);
		cmd.setDirectHandlerSign(directHandlerSign);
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
		if (StringUtil.isNotBlank(taskId)) {
			BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
			if(BeanUtils.isEmpty(po)){
				throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", taskId));
			}
			IBpmProcInst bpmInst=bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());
			if (StringUtil.isNotEmpty(busData)) {
				IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef=bpmDefineReader.getBpmProcDefine(po.getProcDefId());
				@SuppressWarnings("deprecation")
				BpmProcExtendDefine bpmProcExtendDefine = (BpmProcExtendDefine) bpmProcessDef.getBpmProcExtendDefine();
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
				cmd.setBusData(busData);
			}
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
	 * @param requestDestination
	 * @return
	 */
	private boolean isEndEvent(String taskId,String requestDestination) {
		boolean isEndEvent=false;
		if (StringUtil.isNotBlank(taskId)) {
			BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
			if(BeanUtils.isEmpty(po)){
				throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", taskId));
			}
			List<IBpmNodeDefine> ends=bpmDefineReader.findEndEvent(po.getProcDefId());
			
			for (IBpmNodeDefine end : ends) {
				if(end.getNodeId().equals(requestDestination)) {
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
			String userId = request.getParameter("userId");
			if(StringUtil.isEmpty(userId)){
				userId=ContextUtil.getCurrentUserId();
			}
			APIResult<List<PartyEntityPo>> data=partyEntityService.findByUserId(userId);
			List<PartyEntityPo> peps=null;
			if(data.isSuccess()){
				peps=data.getData();
			}else{
				result.setState(data.getState());
				result.setCause(data.getCause());
				return result;
			}
			pes.addAll(peps);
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
