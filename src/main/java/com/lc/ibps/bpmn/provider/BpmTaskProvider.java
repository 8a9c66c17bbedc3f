package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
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
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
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
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 描述：流程任务 控制器类
 * </pre>
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);
	@Resource @Lazy
	private BpmTaskService bpmTaskService;
	@Resource @Lazy
	private BpmTaskRepository bpmTaskRepository;
	@Resource @Lazy
	private BpmTask bpmTaskDomain;
	@Resource @Lazy
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	@Resource @Lazy
	private BpmProcInstService bpmInstService;
	@Resource @Lazy
	private BpmFormService bpmFormService;
	@Resource @Lazy
	private BpmBoService bpmBoService;
	@Resource @Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource @Lazy
	private BpmDefineService bpmDefineService;
	@Resource @Lazy
	private BpmTaskActionService bpmTaskActionService;
	@Resource @Lazy
	private NatTaskService natTaskService;
	@Resource @Lazy
	private SignService signService;
	@Resource @Lazy
	private BpmTaskManagerService bpmTaskManagerService;
	@Resource @Lazy
	private DiagramService diagramService;
	@Resource @Lazy
	private BpmApprovalService bpmApprovalService;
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
	@Resource @Lazy
	private BpmInstRepository bpmProcInstRepository;
	@Autowired @Lazy
	private IFormRightsMgrService formRightsMgrService;
	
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
			QueryFilter queryFilter = getQueryFilter(request);// 获取queryFilter对象
			String status = RequestUtil.getString(request,"status");
			//加入status参数查询。
			if(StringUtil.isNotEmpty(status)){
				queryFilter.addParamsFilter("tcStatus", status);
			}
			User curUser = ContextUtil.getCurrentUser();
			bpmTaskRepository.setForUpdate();
			List<BpmTaskPo> list = bpmTaskRepository.query(queryFilter,curUser.getUserId(),curUser.isSuper());
			bpmTaskRepository.removeForUpdate();
			bpmTaskRepository.setBuildInternal();
			bpmTaskRepository.buildInternal(list);
			bpmTaskRepository.removeBuildInternal();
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
			String lockUser = bpmTaskRepository.isLock(taskId);
			String suspendState = "0";
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if(BeanUtils.isNotEmpty(task)){
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> doNextMap = Maps.newHashMap();
			doNextMap.put("lockUser", lockUser);
			doNextMap.put("suspendState", suspendState);
			doNextMap.put("taskId", taskId);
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
		User curUser = ContextUtil.getCurrentUser();
		Map<String, Object> map = Maps.newHashMap();
		DataObjectModel dataObject = null;
		IFormModel formModel = null;
		String permissions = "";
		List<Button> buttons = null;
		
		String localId = UniqueIdUtil.getId();
		String step="task.getFormData";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "bpmTaskRepository.get");
		try {
			BpmTaskPo task = (BpmTaskPo) bpmTaskRepository.get(taskId);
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
			formModel = bpmFormService.getByDefId(defId, nodeId, bpmProcessInstance);

			// 获取流程实例的业务数据对象
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmBoService.getDataObjectModelByInst");
			dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);

			// 获取权限信息
			if (BeanUtils.isNotEmpty(formModel)) {
				if (FormCategory.INNER.equals(formModel.getType())) {
					Map<String, String> rightsMap = new HashMap<>();
					rightsMap.put("flowKey", bpmProcessInstance.getProcDefKey());
					rightsMap.put("nodeId", nodeId);
					//根据配置的值获取相应的表单权限信息。
					StopWatchUtil.stopAndStartNewLocal(localId, step, "formRightsMgrService.getPermission2");
					APIResult<String> permissionsResult = formRightsMgrService.getPermission2(new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(), formModel.getKey(), rightsMap));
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
			if (BeanUtils.isNotEmpty(formModel)) {
				buttons = BpmButtonUtil.getButton(curUser, dataObject, task, taskNodeDef, gids);
				if ("approval".equals(actionEntry)) {
					//控制定义的过滤
					StopWatchUtil.stopAndStartNewLocal(localId, step, "BpmButtonUtil.authDefFilterButton");
					BpmButtonUtil.authDefFilterButton(buttons, task);
				}
				map.put("formModelType", formModel.getType().value());
				if (FormCategory.NONE.equals(formModel.getType())) {
					buttons = BpmButtonUtil.getInstButton(bpmProcessInstance, false);
					formModel = null;
				}
			}
			
			map.put("buttons", buttons);
			// 表单模型
			map.put("formModel", formModel);
			map.put("boData", BeanUtils.isNotEmpty(dataObject) ? dataObject.getData() : null);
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
				isCommonJumpType = BeanUtils.isNotEmpty(nodeAttributes)?nodeAttributes.getJumpType().equals("common"):isCommonJumpType;

				List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
				List<IBpmNodeDefine> handlerSelectOutcomeNodes = this.handlerSelectOutgoingNodes(outcomeNodes);
				List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
				List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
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
			Map<String, Object> attributes = bpmFormService.getFormOpinion(defId, procInstId, curUser.getUserId());
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getFormInstData");
			bpmFormService.getFormInstData(defId, procInstId, curUser.getUserId(), BeanUtils.isNotEmpty(formModel)?formModel.getFormData():null, attributes);
			if (taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				this.setDirectHandlerSign(task,dataObject,attributes,taskNodeDef);
			}
			attributes.put("nodeId", nodeId);//流程节点ID
			attributes.put("proInstId", procInstId);//流程实例ID
			attributes.put("isHideOpinion", isHideOpinion);//隐藏意见
			attributes.put("isHidePath", isHidePath);//隐藏路径
			attributes.put("isCommonJumpType", isCommonJumpType);//常规跳转
			attributes.put("isHiddenDelegate", isHiddenDelegate(task));//隐藏转办
			attributes.put("isEnd", isEnd);//结束节点
			map.put("attributes", attributes);
			result.setData(map);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result ;
		}finally {
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}
		
		return result ;
	}

}
