/*
 * Exposes process-instance operations as an API: listing, fetching, saving and deleting instances,
 * saving drafts, starting instances synchronously, asynchronously or in batches from business
 * data, building the start form, and reading approval history and flow diagrams. Every start path
 * builds an IbpsProcInstCmd through one of the private getStartCmd overloads and hands it to
 * BpmProcInstService. Those overloads resolve the definition, call createCmd to attach business
 * data, data mode, specified users and the caller's user, tenant and IP, then decide the business
 * key and start variables. Public methods catch every exception and turn it into an error state on
 * the returned APIResult through setExceptionResult. Asynchronous variants also copy the current
 * servlet request attributes and logging MDC onto the command before handing it off.
 */
package com.lc.ibps.bpmn.provider;

import cn.hutool.core.bean.BeanUtil;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ConvertUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmInstMgrService;
import com.lc.ibps.bpmn.api.IBpmInstService;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.persistence.model.FlowHistoryVo;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmOperUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.bpmn.vo.BusDataStartVo;
import com.lc.ibps.bpmn.vo.PreStartVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormRightsMgrService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.ActivitiException;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 【流程实例】api接口
 */
@Api(tags = "流程实例",value = "流程实例控制类")
@Service
public class BpmInstProvider extends GenericProvider  implements IBpmInstService,IBpmInstMgrService {

  
	/**
	 * 【流程实例】Repository类
	 */
	@Resource
	@Lazy
	private BpmInstRepository bpmInstRepository;
	/**
	 * Domain object that save and remove delegate to for persisting and deleting instance records.
	 */
	@Resource
	@Lazy
	private BpmInst bpmInst;
	/**
	 * Reads parsed process definitions: start event, start nodes, and the extension definition
	 * that carries the global form, BO definition and extended attributes.
	 */
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private BpmDefineService bpmDefineService;
	@Resource
	@Lazy
	private BpmFormService bpmFormService;
	@Resource
	@Lazy
	private BpmBoService bpmBoService;
	/**
	 * Computes form field permissions for the first node in getFormData.
	 */
	@Autowired
	@Lazy
	private IFormRightsMgrService formRightsMgrService;
	/**
	 * Receives the finished commands to start instances, start batches, start asynchronously or
	 * save drafts.
	 */
	@Resource
	@Lazy
	private BpmProcInstService bpmProcInstService;
	@Resource
	@Lazy
	private BpmTaskService bpmTaskService;
	@Resource
	@Lazy
	private BpmApprovalService bpmApprovalService;
	@Resource
	@Lazy
	private DiagramService diagramService;
	@Resource
	@Lazy
	private BpmInstHisRepository bpmInstHisRepository ;
	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;
	/**
	 * Trigger-flow configuration, looked up per source definition and node, used by startOutgoing
	 * to pick the definition to launch.
	 */
	@Resource
	@Lazy
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	/**
	 * Loads existing business-object data by key or creates a data object from raw JSON.
	 */
	@Autowired
	@Lazy
	protected IBoInstanceService boInstanceService;
	@Resource
	@Lazy
	protected BpmIdentityService bpmIdentityService;
	/**
	 * Turns identity lists into the user maps that calcUsers puts on the result.
	 */
	@Resource
	@Lazy
	protected BpmIdentityExtractService bpmIdentityExtractService;
	@Resource
	@Lazy
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	/**
	 * Supplies the per-node style map for an instance in flowImageXml.
	 */
	@Resource
	@Lazy
	private BpmProcStatusService flowStatusService;
	/**
	 * 
	 *【流程实例】列表
	 * 
	 */
	@ApiOperation(value = "【流程实例】列表", notes = "【流程实例】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmInstPo>> query(@ApiParam(name="request",value="传入查询请求json字符串",required=true)@RequestBody(required=true) APIRequest request){
		APIResult<APIPageList< BpmInstPo>> result=new APIResult<APIPageList< BpmInstPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			Map<String, Object> params = queryFilter.getParams();
			// The status filter is checked under both an upper and a lower case key; only when
			// neither is present is the list limited to draft, running and suspended instances, so
			// ended instances are hidden unless the caller asks for a status.
			if (!params.containsKey("STATUS_")&&!params.containsKey("status_")) {
				queryFilter.addFilterWithRealValue("STATUS_", new String[] { ProcInstStatus.STATUS_DRAFT.getKey(), ProcInstStatus.STATUS_RUNNING.getKey(), ProcInstStatus.STATUS_SUSPEND.getKey() },
						new String[] { ProcInstStatus.STATUS_DRAFT.getKey(), ProcInstStatus.STATUS_RUNNING.getKey(), ProcInstStatus.STATUS_SUSPEND.getKey() }, QueryOP.IN);
			}

			User curUser=ContextUtil.getCurrentUser();
			// The flag set here is cleared right after the one query, so the pair brackets exactly
			// that call; the query is scoped by the current user's id and super-user flag.
			bpmInstRepository.setForUpdate();
			List< BpmInstPo> bpmInstList=bpmInstRepository.query(queryFilter,curUser.getUserId(),curUser.isSuper());
			// 清理
			bpmInstRepository.removeForUpdate();
			// The rows are passed through BpmInstBuilder before being wrapped as a page, so the
			// page holds the built list, not the raw query output.
			BpmInstBuilder.build(bpmInstList);
			APIPageList< BpmInstPo> apiPageList=getAPIPageList( bpmInstList);
			result.setData(apiPageList);
		} catch (Exception e) {
			// The method never throws; any failure becomes an ERROR_BPMN state and message on the
			// result with no data.
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	
	@ApiOperation(value = "【流程实例】明细页面", notes = "根据id查询对象信息")
	public APIResult<BpmInstPo> get(@ApiParam(name="id",value="查询id",required=true)@RequestParam(name="id",required=true) String id){
		APIResult< BpmInstPo> result=new APIResult< BpmInstPo>();
		try {
			// The running-instance table is read first; when nothing is found the same id is
			// looked up as history, and the result data stays null if neither holds it.
			BpmInstPo bpmInst =bpmInstRepository.get(id);
			if(BeanUtils.isEmpty(bpmInst)){
				bpmInst=bpmInstRepository.getHistoryById(id);
			}
			result.setData(bpmInst);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(
			value = "保存信息", 
			notes = "保存【流程实例】信息",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
	public APIResult<Void> save(@ApiParam(name="bpmInstPo",value="保存的数据",required=true) @RequestBody(required=true) BpmInstPo bpmInstPo){
		APIResult<Void> result=new APIResult<Void>();
		try {
			// Persistence is left to the BpmInst domain object; on success only a localized
			// message is set, no data.
			bpmInst.save(bpmInstPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(
			value = "保存草稿", 
			notes = "保存草稿",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
	public APIResult<Void> saveDraft(@ApiParam(name="request",value="传入查询请求json字符串",required=true)@RequestBody(required=true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			
			// Drafts use the same command builder as a real start, so every check in getStartCmd
			// (unknown or suspended definition, non-draft existing instance, duplicate business
			// key, missing dataId) also applies when saving a draft.
			IbpsProcInstCmd cmd = getStartCmd(request);
			IBpmProcInst procInst = bpmProcInstService.saveDraft(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.saveDraft"));
			// 返回结果
			result.addVariable("proInstId", procInst.getId());
			result.addVariable("bizKey", procInst.getBizKey());
		}catch(ActivitiException e){
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(), e);
		}catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(
			value = "保存草稿", 
			notes = "保存草稿",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
	public APIResult<Void> saveDraftAsync(@ApiParam(name="request",value="传入查询请求json字符串",required=true)@RequestBody(required=true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			
			IbpsProcInstCmd cmd = getStartCmd(request);
			// The call returns before the draft is stored, so the command carries the caller's
			// request attributes and MDC with it; no instance id or business key can be returned
			// here.
			cmd.setServletRequestAttributes(((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()));
			cmd.setMDC(LogUtil.getMDC());
			bpmProcInstService.saveDraftAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.saveDraft"));
		}catch(ActivitiException e){
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(), e);
		}catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	private IbpsProcInstCmd getStartCmd(APIRequest request) {
		// A definition id wins over a key: when defId is given the definition is loaded by id and
		// defKey is overwritten with its key, so a mismatching key sent alongside is ignored.
		String defId=RequestUtil.getString(request, "defId");
		String defKey=RequestUtil.getString(request, "defKey");
		
		IBpmDefine bpmDefine= null;
		if (StringUtil.isNotBlank(defId)) {
			bpmDefine = bpmDefineService.getBpmDefinitionByDefId(defId);
			if (BeanUtils.isEmpty(bpmDefine)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getCode(),String.format(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getText(), defId),new Object[] { defId });
			}
			defKey = bpmDefine.getDefKey();
		}
		// The key lookup runs only when no definition was found by id, and fills defId from the
		// result; an unknown key throws.
		if (bpmDefine == null && StringUtil.isNotBlank(defKey)) {
			bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey, false);
			if (BeanUtils.isEmpty(bpmDefine)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST.getCode(),String.format(StateEnum.ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST.getText(), defKey),new Object[] { defKey });
			}
			defId = bpmDefine.getDefId();
		}
		// A suspended definition cannot be started or drafted; when neither defId nor defKey was
		// sent, bpmDefine stays null, this check is skipped and defId stays null.
		if (BeanUtils.isNotEmpty(bpmDefine) && "suspend".equals(bpmDefine.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getCode(),String.format(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getText(), bpmDefine.getName()),new Object[] { bpmDefine.getName() });
		}
		String instId=RequestUtil.getString(request, "proInstId");
		// Version defaults to 0, jump type to "common" and destination to an empty string when the
		// request omits them.
		int version = RequestUtil.getInt(request, "version", 0);
		// 跳转类型和参数
		String jumpType = RequestUtil.getString(request, "jumpType", "common");

		String destination = RequestUtil.getString(request, "destination", "");

		// 指定人员
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		// nodeUsers is parsed into a map from node id to identities; createCmd only attaches it
		// when the map is non-empty, while the raw string is kept on the command as well.
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		
		
		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setProcDefId(defId);
		cmd.setFlowKey(defKey);
		cmd.setDestination(destination);
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		
		BpmInstPo bpmInst = null;
		
		// operateType becomes "update" only when an existing draft is resumed; it is the fallback
		// save mode when the request gives no saveBusinessDataMode.
		String operateType="add";
		// An instance id from the request must point at a draft; any other status throws. When no
		// record exists for the id, the id is still set on the command.
		if(StringUtil.isNotEmpty(instId)) {
			bpmInst = bpmInstRepository.get(instId);
			if(BeanUtils.isNotEmpty(bpmInst) && !ProcInstStatus.STATUS_DRAFT.getKey().equals(bpmInst.getStatus())) {
				throw new BaseException(StateEnum.ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED.getCode(),String.format(StateEnum.ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED.getText(), instId),
						new Object[] { instId });
			}
			
			cmd.setInstId(instId);
		}
		
		
		// data is the business JSON itself and dataId the key of already stored data; createCmd
		// decides from these which one feeds the command.
		String busData= RequestUtil.getString(request, "data");
		String busDataId=RequestUtil.getString(request, "dataId");
		
		String saveBusinessDataMode =RequestUtil.getString(request, "saveBusinessDataMode");

		
		
		// createCmd runs before the business key is chosen, so data mode, business data and the
		// execution environment are already on the command when the key branches below run.
		createCmd(defId,version, specUserMap, cmd, busDataId,busData);
		
		
		
		// Business key cascade: a resumed draft keeps its own key; JSON data without dataId takes
		// its key from the data or a new id; no data and no dataId get a new id; a dataId becomes
		// the key after a duplicate check.
		if(BeanUtils.isNotEmpty(bpmInst) && ProcInstStatus.STATUS_DRAFT.getKey().equals(bpmInst.getStatus())) {
			cmd.setBusinessKey(bpmInst.getBizKey());
			operateType="update";
		}else if (JacksonUtil.isNotEmpty(busData) && StringUtil.isBlank(busDataId)) {
			// 业务数据带主键时以主键作为业务主键
			IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = this.bpmDefineReader.getBpmProcDefine(defId);
			ProcBoDefine boDefine = bpmProcessDef.getBpmProcExtendDefine().getBoDefine();
			if(BeanUtils.isNotEmpty(boDefine)){
				String boKey = boDefine.getKey();
				IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
				APIResult<BoDefPo> boResult = boDefService.getByCode(boKey);
				if(boResult.isSuccess()){
					BoDefPo boDef = boResult.getData();
					String pk = boDef.getPkAttr().getCode();
					String pkValue = JacksonUtil.getString(busData, pk);
					if(StringUtil.isNotBlank(pkValue)){
						cmd.setBusinessKey(pkValue);
						saveBusinessDataMode="upd";
					} else {
						cmd.setBusinessKey(UniqueIdUtil.getId());
					}
				} else {
					cmd.setBusinessKey(UniqueIdUtil.getId());
				}
			} else {
				cmd.setBusinessKey(UniqueIdUtil.getId());
			}
		}else if(StringUtil.isEmpty(busDataId)){
			cmd.setBusinessKey(UniqueIdUtil.getId());
		}else{
			// The bpm.inst.businessKey.repeat property defaults to false here, so by default a
			// dataId that already has an instance under the same definition key is rejected;
			// setting it to true lets one record back several instances.
			Boolean dataMultipleUse = AppUtil.getProperty("bpm.inst.businessKey.repeat",Boolean.class,false);
			//允许同一定义关联多流程实例的数据key
			if(!dataMultipleUse){
				IBpmProcInst bpmInstPo = bpmInstRepository.getByDefKeyBizKey(defKey, busDataId);
				if(BeanUtils.isNotEmpty(bpmInstPo)){
					//查看数据是否已存在
					throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getCode(),String.format(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getText(), busDataId),new Object[] { busDataId });
				}
			}
			cmd.setBusinessKey(busDataId);
		}
		// The vars JSON is mapped onto the definition's declared variables; a definition with no
		// declared variables yields an empty map and the supplied vars are dropped.
		String vars=RequestUtil.getString(request, "vars");
		cmd.setVariables(getProcStartVars(defId, vars));
		String isSaveBusinessDataStr = RequestUtil.getString(request, "isSaveBusinessData");
		// A missing flag is passed on as null rather than defaulted here; any value other than
		// "true" (case-insensitive) becomes false through Boolean.valueOf.
		Boolean isSaveBusinessData = BeanUtils.isEmpty(isSaveBusinessDataStr)?null:Boolean.valueOf(isSaveBusinessDataStr);
		// 是否保存业务数据
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, isSaveBusinessData);
		// 保存业务数据的模式
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd,  StringUtil.isBlank(saveBusinessDataMode)?operateType:saveBusinessDataMode);
		
		//当设置isSaveBusinessData_ 且 业务主键内容为空，抛出异常
		if(!(Boolean) ConvertUtil.convertValueIfNecessary(cmd.getVariable("isSaveBusinessData_"),Boolean.class) && BeanUtils.isEmpty(busDataId)){
			throw new BaseException(StateEnum.ERROR_BPMN_DATA_ID.getCode(),StateEnum.ERROR_BPMN_DATA_ID.getText(),new Object[] {});
		}
		
		return cmd;
	}


	private void createCmd(String defId,int version, Map<String, List<BpmIdentity>> specUserMap,
			IbpsProcInstCmd cmd, String busDataId, String busData) {
		// Raw JSON data takes precedence over a dataId; setBusData derives the data mode from the
		// global form type.
		if (StringUtil.isNotEmpty(busData)) {
			setBusData(defId, cmd, busData);
		} else if (StringUtil.isNotEmpty(busDataId)) {
			IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = this.bpmDefineReader.getBpmProcDefine(defId);
			BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
			String dataSaveMode = "table";
			IExtForm form = bpmProcExtendDefine.getGlobalForm();
			FormCategory formCategory = form.getType();
			// The form category is recorded as the form_type_ variable on the command for later
			// steps to read.
			cmd.addVariable("form_type_", formCategory);
			// For an inner form the stored record is loaded through the BO instance service in the
			// BO's save type and its JSON becomes the command's business data; URL-loaded forms
			// use "pair", frame forms and forms of type NONE use "pk" and no data is loaded.
			if (FormCategory.INNER.equals(formCategory)) {
				ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
				dataSaveMode = boDef.getSaveType();
				APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(dataSaveMode, busDataId, boDef.getKey(), boDef.getVersion());
				
				DataObjectModel dataObject = null;
				if(boResult.isSuccess()){
					dataObject = boResult.getData();
				}else{
					// A failed data lookup is rethrown with the remote state and cause, aborting
					// the start.
					throw new NotRequiredI18nException(boResult.getState(), boResult.getCause());
				}
				cmd.setDataMode(dataSaveMode);
				cmd.setBusData((dataObject.getData()));
			} else if (FormCategory.URL_LOAD.equals(formCategory)) {
				dataSaveMode = "pair";
				cmd.setDataMode(dataSaveMode);
			} else if (FormCategory.FRAME.equals(formCategory)) {
				dataSaveMode = "pk";
				cmd.setDataMode(dataSaveMode);
			}else if (FormCategory.NONE.equals(formCategory)) {
				cmd.addVariable("form_type_",FormCategory.NONE);
				cmd.setDataMode("pk");
			}
		} 
		// 处理指定人员
		if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0) {
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		
		
		// The execution environment comes from the current request and context: client IP, user
		// id, tenant, full name and the requested definition version.
		User curUser=ContextUtil.getCurrentUser();
		// 设置执行环境
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setTenantId(TenantContext.getCurrentTenantId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setVersion(version);
	}


	private void setBusData(String defId, IbpsProcInstCmd cmd, String busData) {
		// The data mode is chosen from the form type, then the raw JSON is stored unchanged as
		// business data.
		String dataSaveMode = getDatasaveType(defId, cmd);
		cmd.setDataMode(dataSaveMode);
		cmd.setBusData(busData);
	}


	/**
	 * Inner forms use the BO definition's save type and also get form options applied to the
	 * command as a side effect; URL-loaded forms use "pair", frame forms "pk", and every other
	 * category, including NONE, keeps "table".
	 */
	private String getDatasaveType(String defId, IbpsProcInstCmd cmd) {
		IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = this.bpmDefineReader.getBpmProcDefine(defId);
		BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
		String dataSaveMode = "table";
		IExtForm form = bpmProcExtendDefine.getGlobalForm();
		FormCategory formCategory = form.getType();
		if (FormCategory.INNER.equals(formCategory)) {
			ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
			dataSaveMode = boDef.getSaveType();
			this.bpmFormService.setFormOptions(cmd, defId);
		} else if (FormCategory.URL_LOAD.equals(formCategory)) {
			dataSaveMode = "pair";
		} else if (FormCategory.FRAME.equals(formCategory)) {
			dataSaveMode = "pk";
		}
		return dataSaveMode;
	}

	
	/**
	 * 批量删除【流程实例】记录
	 * 
	 * 
	 */
	@ApiOperation(
			value = "批量删除", 
			notes = "批量删除【流程实例】记录",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
	public APIResult<Void> remove(@ApiParam(name="ids",value="实例ID数组",required=true)@RequestParam(name="ids",required=true)  String[] ids){
		APIResult<Void> result = new APIResult<>();
		try{
			//权限控制
			QueryFilter queryFilter=this.getQueryFilter();
			User curUser=ContextUtil.getCurrentUser();
			// 获取不能删除的流程实例and能够删除的流程实例；
			Map<String, Object> canotDeleteMap = this.bpmInstRepository.cannotDelete2(queryFilter,curUser.getUserId(),ids);

			String message = (String) canotDeleteMap.get("message");
			// For a non-super user with any blocked instance nothing is deleted: the result is a
			// WARN carrying the deletable ids so the client can retry with that subset. Super
			// users, or a request with no blocked ids, delete every id given.
			if ((!curUser.isSuper()) && (!StringUtil.isEmpty(message))) {
				result.setState(StateEnum.WARN.getCode());
				result.addVariable( "canDeleteIds",canotDeleteMap.get("canDeleteIds"));
				result.setCause(message);
			}
			else{
				bpmInst.removeByIds(ids);
			  result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.remove.success"));
			}
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	

	
	@ApiOperation(value = "流程启动页面", notes = "流程启动页面")
	public APIResult<Map<String, Object>>  toStart(
			@ApiParam(name="defId",value="defId",required=false)@RequestParam(name="defId",required=false)   String defId,
			@ApiParam(name="defKey",value="defKey",required=true) @RequestParam(name = "defKey", required = true) String defKey,
			@ApiParam(name="proInstId",value="proInstId",required=false)@RequestParam(name="proInstId",required=false)  String proInstId) {
		APIResult<Map<String, Object>> result=new APIResult<Map<String, Object>>();
		try {
			// A blank defId is resolved from defKey; when defId is given it is used as is and
			// defKey is not checked against it.
			if(StringUtil.isBlank(defId) && StringUtil.isNotBlank(defKey)){//defId为空且defKey不为空时
				IBpmDefine bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey);
				if(BeanUtils.isNotEmpty(bpmDefine)){
					defId = bpmDefine.getDefId();
				}else{//不存在
					throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(),String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defKey),new Object[] { defKey });
				}
			}
			IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);
			BpmDefineAttributes attributes = procDef.getBpmProcExtendDefine().getExtendAttributes();
			
			Map<String, Object> data = new HashMap<String, Object>();
            //默认首节点必须指定人员
            boolean firstNodeUserAssign = true;
            if (BeanUtils.isNotEmpty(attributes)) {
                firstNodeUserAssign = attributes.isFirstNodeUserAssign();
            }
            List<IBpmNodeDefine> nodeDefs = bpmDefineReader.findStartNode(defId);
            
            data.put("firstNodeUserAssign", firstNodeUserAssign);
            // The first start node's id is reported, or an empty string when the definition has
            // none.
            data.put("nodeId", BeanUtils.isNotEmpty(nodeDefs)?nodeDefs.get(0).getNodeId():"");
            data.put("defId", defId);
            result.setData(data);
            
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	
	@ApiOperation(
			value = "启动流程实例", 
			notes = "启动流程实例",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
	public APIResult<Void> start(@ApiParam(name="request",value="传入请求json字符串",required=true)@RequestBody(required=true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The synchronous start returns the internal instance id, the engine's instance id and
			// the business key chosen by getStartCmd.
			IbpsProcInstCmd cmd = getStartCmd(request);
			IBpmProcInst inst = bpmProcInstService.startProcInst(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.start"));
			result.addVariable("proInstId", inst.getId());
			result.addVariable("bpmInstId", inst.getBpmnInstId());
			result.addVariable("bizKey", inst.getBizKey());
		} catch(ActivitiException ex){
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(), ex);
		}catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(
			value = "异步启动流程实例", 
			notes = "异步启动流程实例", 
			hidden = true,
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
	public APIResult<Void> startAsync(@ApiParam(name="request",value="传入请求json字符串",required=true)@RequestBody(required=true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsProcInstCmd cmd = getStartCmd(request);
			// The command carries the caller's request attributes and MDC because the start runs
			// after this method returns; no ids can be reported.
			cmd.setServletRequestAttributes(((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()));
			cmd.setMDC(LogUtil.getMDC());
			bpmProcInstService.startProcInstAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startAsync"));
		} catch(ActivitiException ex){
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(), ex);
		}catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	//获取设置的变量
	private Map<String, Object> getProcStartVars(String defId){
		// Each declared variable gets its default value converted to its declared data type; a
		// definition without variables gives an empty map.
		Map<String, Object> params = new HashMap<String, Object>();
		List<IBpmVariableDefine> list =  this.bpmDefineService.getVariableDefs(defId);
		if(BeanUtils.isEmpty(list)){
			return params;
		}
		for(IBpmVariableDefine varDef : list ){
			params.put(varDef.getKey(), BpmVariableDefine.getValue(varDef.getDataType(), (varDef.getDefaultVal().toString())));
		}
		return params;
	}
	
	// cmd 设置的变量
	private Map<String, Object> getProcStartVars(String defId, String vars) {
		// The supplied vars JSON is merged with the declared variable definitions by
		// BpmCmdVariableUtil into a new map; definitions without variables short-circuit to an
		// empty map.
		Map<String, Object> params = new HashMap<String, Object>();
		List<IBpmVariableDefine> list = this.bpmDefineService.getVariableDefs(defId);
		if (BeanUtils.isEmpty(list)) {
			return params;
		}
		return BpmCmdVariableUtil.setGlobalVariable(JacksonUtil.toMap(vars), list, params);
	}
	
	
	@Override
	@ApiOperation(value = "发起流程时获取表单和bo", notes = "发起流程时获取表单和bo")
	public APIResult<Map<String, Object>> getFormData(
			@ApiParam(name="defId",value="defId",required=true) @RequestParam(name = "defId", required = true) String defId,
			@ApiParam(name="proInstId",value="proInstId",required=false) @RequestParam(name = "proInstId", required = false) String proInstId,
			@ApiParam(name="copy",value="是否复制新增",required=false) @RequestParam(name = "copy", required = false, defaultValue = "false") boolean copy
			){
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		if(logger.isDebugEnabled()) {
			logger.debug("defId:{}====proInstId:{}",defId,proInstId);
		}
		DataObjectModel dataObject = null;
		IFormModel formModel = null;
		String permissions = "";
		String step = "inst.getFormData";
		// The stopwatch is keyed by a unique step id; each stopAndStartNewLocal call closes the
		// running segment and opens the next named one, and the finally block prints all segments
		// at DEBUG level.
		String stepId = UniqueIdUtil.getId();
		StopWatchUtil.initAndStartLocal(stepId, Level.DEBUG, step, "bpmDefineReader.getStartEvent");
		//是否是发起
		boolean isStart = !StringUtil.isNotEmpty(proInstId);//不为空则代表取得表单是针对已经存在的流程
		try {
			IBpmNodeDefine startNode = this.bpmDefineReader.getStartEvent(defId);
			StopWatchUtil.stopAndStartNewLocal(stepId, step, "BpmButtonUtil.getButtons");
			// Buttons come from the start node; when an instance id is present they are passed
			// through handDarfButton before being returned.
			List<Button> buttons = BpmButtonUtil.getButtons(startNode);
			if(StringUtil.isNotBlank(proInstId)){
				BpmButtonUtil.handDarfButton(buttons);
			}
			StopWatchUtil.stopAndStartNewLocal(stepId, step, "bpmFormService.getByDefId");
			formModel = this.bpmFormService.getByDefId(defId, proInstId);
			// Only inner forms get business data and permissions; permissions are computed for the
			// first start node, using its process key and node id, or nulls when the definition
			// has no start node.
			if(BeanUtils.isNotEmpty(formModel)&&FormCategory.INNER.equals(formModel.getType())){
				StopWatchUtil.stopAndStartNewLocal(stepId, step, "bpmDefineReader.findStartNode");
				List<IBpmNodeDefine> firstNodes = bpmDefineReader.findStartNode(defId);
				IBpmNodeDefine firstNode = BeanUtils.isNotEmpty(firstNodes) ? firstNodes.get(0) : null;
				
				StopWatchUtil.stopAndStartNewLocal(stepId, step, "getDataObject");
				dataObject = getDataObject(proInstId, defId);
				
				Map<String, String> rightsMap = new HashMap<String, String>();
				rightsMap.put("flowKey", BeanUtils.isNotEmpty(firstNode) ? firstNode.getBpmProcDefine().getProcDefineKey() : null);
				rightsMap.put("nodeId", BeanUtils.isNotEmpty(firstNode) ? firstNode.getNodeId() : null);
					
				StopWatchUtil.stopAndStartNewLocal(stepId, step, "formRightsMgrService.getPermission2");
				APIResult<String> permissionsResult =  formRightsMgrService.getPermission2(new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(),formModel.getKey(), rightsMap));
				
				// A failed permission lookup returns at once with that state and cause and without
				// the data map; the finally block still prints the stopwatch.
				if(!permissionsResult.isSuccess()){
					result.setState(permissionsResult.getState());
					result.setCause(permissionsResult.getCause());
					return result;
				}
				permissions = permissionsResult.getData();
				
			}else if(BeanUtils.isNotEmpty(formModel)&&FormCategory.NONE.equals(formModel.getType())){
				// A form of type NONE reports only its type and sends no form model, so the client
				// renders no form.
				map.put("formModelType", formModel.getType().value());
				formModel=null;
				
			}
			
			//复制新增业务数据，去除明细pk数据
			dealCopyFormData(dataObject, copy);
			
			map.put("isStart", isStart);
			map.put("buttons", buttons);
			map.put("formModel", formModel);
			map.put("boData", BeanUtils.isNotEmpty(dataObject) ? dataObject.getData() : null);
			map.put("permissions", permissions);

			StopWatchUtil.stopAndStartNewLocal(stepId, step, "bpmDefineReader.getBpmProcDefine");
			IBpmProcDefine<IBpmProcExtendDefine> procDef = this.bpmDefineReader.getBpmProcDefine(defId);
			BpmDefineAttributes extAttributes = procDef.getBpmProcExtendDefine().getExtendAttributes();
			// Here the first node does not require user assignment unless the extended attributes
			// say so.
			boolean firstNodeUserAssign = false;
			if (BeanUtils.isNotEmpty(extAttributes)) {
				firstNodeUserAssign = extAttributes.isFirstNodeUserAssign();
			}

			StopWatchUtil.stopAndStartNewLocal(stepId, step, "bpmDefineReader.findStartNode(defId)");
			List<IBpmNodeDefine> nodeDefs = bpmDefineReader.findStartNode(defId);
			Map<String, Object> attributes = Maps.newHashMap();
			attributes.put("firstNodeUserAssign", firstNodeUserAssign);
			attributes.put("nodeId", BeanUtils.isNotEmpty(nodeDefs) ? nodeDefs.get(0).getNodeId() : "");
			map.put("attributes", attributes);

		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(), e);
		}finally {
			StopWatchUtil.stopAndPrintLocal(stepId, step);
		}
		// The map is set even after an exception, so a failed call returns the error state
		// together with whatever entries were filled before the failure.
		result.setData(map);
		return result;
	}

	private DataObjectModel getDataObject(String proInstId, String defId) {
		DataObjectModel dataObject = null;
		// 获取业务数据
		if (StringUtil.isNotEmpty(proInstId)) {
			dataObject = this.bpmBoService.getDataObjectModelByInst(bpmInstRepository.get(proInstId));
		} else {
			dataObject = this.bpmBoService.getDataObjectModelByDefId(defId);
		}
		return dataObject;
	}


	/**
	 * For "copy as new" the primary and foreign key fields are removed from the main record and
	 * every nested sub-record, using the BO definition tree returned as JSON by
	 * boDefService.manage, so saving the copy creates new rows.
	 */
	private void dealCopyFormData(DataObjectModel dataObject, boolean copy) {
		try {
			if(!copy){
				return;
			}
			if(dataObject==null){
				return;
			}
			Map<String, Object> data = null;
			if(BeanUtils.isNotEmpty(dataObject)){
				data = JacksonUtil.toMap(dataObject.getData());
			}
			Map<String, Object> boDefObject = null;
			IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
			// A failed definition lookup is thrown and then wrapped, like any other error here,
			// into ERROR_FORM_DEAL_COPY_FORM_DATA carrying the original message.
			APIResult<String> boDefPoResult = boDefService.manage(dataObject.getDefId()) ;
			if(!boDefPoResult.isSuccess()){
				throw new NotRequiredI18nException(boDefPoResult.getState(), boDefPoResult.getCause());
			}
			
			if(StringUtil.isNotBlank(boDefPoResult.getData())){
				boDefObject = JacksonUtil.toMap(boDefPoResult.getData());
			}
			
			// The data is only rewritten when both the data and the definition tree parsed to
			// maps; the stripped map is serialized back onto the data object.
			if(data!=null&&boDefObject!=null){
				dealRemovePKData(data,boDefObject);
				dataObject.setData(JacksonUtil.toJsonString(data));
			}
		} catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_FORM_DEAL_COPY_FORM_DATA.getCode(),String.format(StateEnum.ERROR_FORM_DEAL_COPY_FORM_DATA.getText(), e.getMessage()),new Object[] { e.getMessage() });
		}
	}
	
	/**
	 * Recursive: the pk and fk field names of this definition level are removed from the record,
	 * then each sub-definition's code selects nested data, a list recursing per row and a map
	 * once. Example: pk "id" with sub "items" (pk "id", fk "parentId") turns {id:1, items:[{id:9,
	 * parentId:1}]} into {items:[{}]}.
	 */
	private void dealRemovePKData(Map<String, Object> data ,Map<String, Object>  boDefObject){
		if(data==null||data.isEmpty()){
			return;
		}
		if(boDefObject==null||boDefObject.isEmpty()){
			return;
		}

		// A definition without pk or fk names falls back to an empty string as the key to remove.
		data.remove(MapUtil.getString(boDefObject, "pk", ""));
		data.remove(MapUtil.getString(boDefObject, "fk", ""));
		List<Map> subBoDefs = (List<Map>) MapUtil.get(boDefObject, "subBoDefs");
		if(subBoDefs!=null&&subBoDefs.size()>0){
			for (int i = 0; i < subBoDefs.size(); i++) {
				Map subBoDefObj=subBoDefs.get(i);
				String code = MapUtil.getString(subBoDefObj, "code", "");
				Object subDataObject = MapUtil.get(data, code, null,null);
				// Nested values that are neither a list nor a map, or are absent, are left
				// untouched.
				if(subDataObject instanceof List){
					List<Map<String, Object>>  subDatas=(List<Map<String, Object>>) MapUtil.get(data, code, null,null);
					if(JacksonUtil.isEmpty(subDatas)){
						continue;
					}
					for (int j = 0; j < subDatas.size(); j++) {
						dealRemovePKData(subDatas.get(j), subBoDefObj);
					}
				}else if(subDataObject instanceof Map){
					dealRemovePKData((Map<String, Object>)subDataObject, subBoDefObj);
				}
			}
		}
		
	}
	
	
	@ApiOperation(value = "流程实例", notes = "流程实例")
	public APIResult<Map<String, Object>> instFormInfo(
			@ApiParam(name="instId",value="instId",required=true) @RequestParam(name = "instId", required = true) String  instId
			){
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		if(logger.isDebugEnabled()) {
			logger.debug("id:{}====",instId);
		}
		String step = "inst.instFormInfo";
		String stepId = UniqueIdUtil.getId();
		StopWatchUtil.initAndStartLocal(stepId, Level.DEBUG, step, "bpmFormService.instFormInfoByInstId");
		try {
			String userId = ContextUtil.getCurrentUserId();
			// The form service returns the whole response map, including formModel and attributes.
			map = bpmFormService.instFormInfoByInstId(instId,userId);
			if(BeanUtils.isNotEmpty(map.get("formModel"))) {
				StopWatchUtil.stopAndStartNewLocal(stepId, step, "bpmFormService.getFormInstData");
				// The return value is not kept, so this call matters only through what it does
				// with the form data and attributes map passed in.
				bpmFormService.getFormInstData(null, instId, userId, ((IFormModel)map.get("formModel")).getFormData(), (Map)map.get("attributes"));
			}
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(), e);
		}finally {
			StopWatchUtil.stopAndPrintLocal(stepId, step);
		}
		result.setData(map);
		return result;
	}



	@ApiOperation(value = "流程审批历史", notes = "流程审批历史")
	public APIResult<List<IBpmTaskApproval>> flowHistory(
			@ApiParam(name="flowHistoryVo",value="flowHistoryVo", required = true)@RequestBody(required = true)  FlowHistoryVo  flowHistoryVo){
		APIResult<List<IBpmTaskApproval>> result = new APIResult<List<IBpmTaskApproval>>();
		try {
			String instId = flowHistoryVo.getInstId() ;
			String taskId =  flowHistoryVo.getTaskId();
			String  defKey = flowHistoryVo.getDefKey();
			String bizKey = flowHistoryVo.getBizKey();
			// A task id is used only when no instance id was given; an unknown task throws
			// ERROR_BPMN_INST_APPROVED.
			if(StringUtil.isBlank(instId)&& StringUtil.isNotBlank(taskId)){
				IBpmTask task = bpmTaskService.getByTaskId(taskId);
				if(BeanUtils.isEmpty(task)){
					throw new BaseException(StateEnum.ERROR_BPMN_INST_APPROVED.getCode(),StateEnum.ERROR_BPMN_INST_APPROVED.getText(),new Object[] {});
				}
				instId = task.getProcInstId();
			}
			// A business key, looked up under the definition key, overrides any instance id found
			// so far whenever a matching instance exists.
			if(StringUtil.isNotBlank(bizKey)){
				IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
				if(BeanUtils.isNotEmpty(po)){
					instId = po.getId();
				}
			}
			
			// With no instance resolved, ignoreInstIdNull turns the failure into a WARN result
			// instead of an error.
			if(StringUtil.isBlank(instId)){
				if(flowHistoryVo.isIgnoreInstIdNull()){
					setExceptionResult(result, StateEnum.WARN.getCode(),I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.flowHistory"), null);
					return result;
				}else{
					throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(),StateEnum.ERROR_BPMN_INST_ID.getText(),new Object[] {});
				}
			}
			// History is read for the current user with the first skipped step left out, then
			// enriched with auditor information; the true flag here differs from the false used
			// for countersign history.
			List<IBpmTaskApproval> taksApproves = bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId, ContextUtil.getCurrentUserId());
			List<IBpmTaskApproval> bpmTaskOpinions = bpmApprovalService.setAuditorInfo(taksApproves, true);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	
	@ApiOperation(value = "流程审批历史", notes = "流程审批历史-会签任务")
	public APIResult<List<IBpmTaskApproval>>  flowHistorySign(
			@ApiParam(name="batch",value="batch", required = true)@RequestParam(name ="batch",required = true) String batch){
		APIResult<List<IBpmTaskApproval>> result =new APIResult<List<IBpmTaskApproval>>();
		try {
			// Countersign history is selected by batch and enriched with auditor information using
			// the false flag.
			List<IBpmTaskApproval> bpmTaskOpinions = bpmApprovalService.setAuditorInfo(bpmApprovalService.findSignApprovalHis(batch),false);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程审批历史", notes = "流程审批历史-外部子流程")
	public APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(
			@ApiParam(name="instId",value="instId", required = true)@RequestParam(name ="instId",required = true) String  procInstanceId,
			@ApiParam(name="nodeId",value="nodeId", required = true)@RequestParam(name ="nodeId",required = true) String  nodeId
			) {
		APIResult<List<List<IBpmTaskApproval>>> result =new APIResult<List<List<IBpmTaskApproval>>>();
		try {
			 // Approval history of external sub-processes called at the given node is returned as
			 // a list of lists, exactly as the approval service groups it.
			 List<List<IBpmTaskApproval>> bpmTaskOpinions = bpmApprovalService.findCallSubApprovalHis(procInstanceId,nodeId);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
		
	@ApiOperation(value = "流程图", notes = "流程图")
	public APIResult<Map<String, Object>>  flowImage(
			@ApiParam(name="id",value="id",required=false) @RequestParam(name = "id", required = false) String id,
			@ApiParam(name="defKey",value="defKey",required=false) @RequestParam(name = "defKey", required = false) String defKey,
			@ApiParam(name="bizKey",value="bizKey",required=false)@RequestParam(name ="bizKey",required = false)String bizKey ){
		APIResult<Map<String, Object>> result =new APIResult<Map<String, Object>>();
		try {
			// Definition key plus business key override the given id whenever a matching instance
			// exists; otherwise the id is used as sent.
			if(StringUtil.isNotEmpty(defKey) && StringUtil.isNotEmpty(bizKey)) {
				IBpmProcInst po= bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
				if(BeanUtils.isNotEmpty(po)) {
					id=po.getId();
				}
			}
			
			Map<String, Object> flowImageMap =  this.getFlowImage(id);
			result.setData(flowImageMap);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	private Map<String,Object> getFlowImage(String id) {
		Map<String,Object> flowImageMap = Maps.newHashMap();
		BpmInstPo bpmInstPo = null;
		BpmInstHisPo bpmInstHisPo = null;
		BpmDefLayout bpmDefLayout = null;
		// The running instance is read first, then history; the definition id of whichever is
		// found selects the diagram layout. An empty id skips all lookups, leaving instance and
		// layout null.
		if(StringUtil.isNotEmpty(id)){
			bpmInstPo = bpmInstRepository.get(id);
			if(BeanUtils.isEmpty(bpmInstPo)){
				bpmInstHisPo = bpmInstHisRepository.get(id);
			}
			String defId = BeanUtils.isNotEmpty(bpmInstPo)?bpmInstPo.getProcDefId():bpmInstHisPo.getProcDefId();
			bpmDefLayout = diagramService.getLayoutByDefId(defId); 
		}
		// The status color list is included for every call, even when no instance was resolved.
		List<BpmProcessStatusColor> list =FlowStatusColorUtil.getProcessStatusColorList();
		flowImageMap.put("bpmProcInst", BeanUtils.isNotEmpty(bpmInstPo)?bpmInstPo:bpmInstHisPo);
		flowImageMap.put("instId", id);
		flowImageMap.put("bpmDefLayout",bpmDefLayout);
        flowImageMap.put("statusColorList", list);
		return flowImageMap;
	}
		
	@ApiOperation(value = "流程图", notes = "流程图")
	public APIResult<Map<String, Object>> flowImageXml(
			@ApiParam(name="instId",value="流程实例Id",required=false) @RequestParam (name = "instId", required = false)  String instId,
			@ApiParam(name="defId",value="流程定义Id",required=false) @RequestParam (name = "defId", required = false)  String defId,
			@ApiParam(name="defKey",value="流程定义key",required=false) @RequestParam (name = "defKey", required = false) String defKey,
			@ApiParam(name="bizKey",value="业务key",required=false)@RequestParam(name="bizKey",required=false) String bizKey,
			@ApiParam(name="taskId",value="任务Id",required=false)@RequestParam(name="taskId",required=false) String taskId,
			@ApiParam(name="ignoreInstIdNull",value="是否忽略实例ID为空",required=false)@RequestParam(name="ignoreInstIdNull",required=false,defaultValue="false") boolean ignoreInstIdNull
			) {
		APIResult<Map<String, Object>> result =new APIResult<Map<String, Object>>();
		try {
			Map<String, FlowImageStyle> styleMap = new HashMap<String, FlowImageStyle>();
			List<BpmProcessStatusColor> statusColorList = new ArrayList<BpmProcessStatusColor>();
			// Resolving an instance only happens when no definition id is given; with a defId the
			// plain definition XML is returned with an empty style map and color list.
			if(StringUtil.isEmpty(defId)) {
				// A business key takes precedence over a task id; if the business key finds
				// nothing, the caller's instId is kept.
				if(StringUtil.isNotEmpty(bizKey)) {
					IBpmProcInst po= bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
					if(BeanUtils.isNotEmpty(po)) {
						instId=po.getId();
					}
				}else if(BeanUtils.isNotEmpty(taskId)){
					IBpmTask task = bpmTaskService.getByTaskId(taskId);
					if(BeanUtils.isNotEmpty(task)){
						instId = task.getProcInstId();
					}
				}
				
				// ignoreInstIdNull turns a missing instance into a WARN result instead of an
				// error.
				if(StringUtil.isBlank(instId)){
					if(ignoreInstIdNull){
						setExceptionResult(result,StateEnum.WARN.getCode() ,"没有与流程关联！",null);
						return result;
					}else{
                        throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), new Object[] {});
                    }
				}
				
				BpmInstPo bpmInstPo = bpmInstRepository.get(instId);// 运行流程实例
				BpmInstHisPo bpmInstHisPo = null;
				// The style map gives node styles for the instance's current state, read before
				// checking whether the instance is running or historical.
				styleMap = this.flowStatusService.getProcInstStatus(instId);// 获取流程给定状态的样式
				statusColorList = FlowStatusColorUtil.getProcessStatusColorList();
				if(BeanUtils.isEmpty(bpmInstPo)) {
				  bpmInstHisPo = bpmInstHisRepository.get(instId);// 历史流程实例
				}
				defId = BeanUtils.isNotEmpty(bpmInstPo)?bpmInstPo.getProcDefId():bpmInstHisPo.getProcDefId();
			}
			
			// The stored definition XML has the "xns=" attribute rewritten to "xmlns=" and the
			// encoded line-feed and carriage-return entities removed; a definition without stored
			// XML yields an empty string.
			BpmDefineXmlPo po = bpmDefineXmlRepository.get(defId);
			result.setData(builder().put("xml",
					BeanUtils.isNotEmpty(po) ? po.getDefXml().replace("xns=\"", "xmlns=\"").replaceAll("&#10;", "").replaceAll("&#13;", "")
							: "").put("styleMap",  styleMap ).put("statusColorList", statusColorList).build());
			// 流程图查看，添加记录
			BpmOperUtil.saveInstLog(BpmOperTypeEnum.FLOW_IMAGE, ContextUtil.getCurrentUserId(), "", instId);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程启动-选择路径、执行人", notes = "流程启动-选择路径、执行人")
	public APIResult<Void>  startOutgoing(
			@ApiParam(name="preStartVo",value="请求数据",required=true)@RequestBody(required=true) PreStartVo preStartVo){
		APIResult<Void> result = new APIResult<Void>() ;
		try {
			// 流程选择发起，获取实例
			String defId = preStartVo.getDefId();
			// Without a definition id the definition to launch comes from the trigger-flow
			// settings of the source task's definition and node; none configured throws.
			if(StringUtil.isBlank(defId)){
				String actionName = preStartVo.getActionName();// 动作标识名称
				String actionAlias = preStartVo.getActionAlias();// 自定义动作的自定义标识，只有actionName为‘custom’，此项才有值
				
				// 获取任务实例
				String taskId = preStartVo.getTaskId();
				BpmTaskPo task = bpmTaskRepository.get(taskId);
				
				String srcDefId = task.getProcDefId();// 源实例定义ID
				String nodeId = task.getNodeId();// 源实例节点ID
				
				List<BpmTrigerFlowPo> trigerFlows = bpmTrigerFlowRepository.findByDefIdAndNodeId(srcDefId, nodeId);
				if(BeanUtils.isEmpty(trigerFlows)){
					throw new BaseException(StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getCode(),StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getText(),new Object[] {});
				}

				// idx counts trigger configs whose definition resolved; definitions that no longer
				// exist are logged and skipped. Exactly one match is required: example, two
				// configs for action "agree" that both resolve give idx 2 and throw.
				int idx = 0;
				String defKey=null;
				IBpmDefine define = null;
				for(BpmTrigerFlowPo trigerFlow : trigerFlows){// 找自定义
					// For a custom action a config matches by its alias, and continue stops the
					// same config from also being counted by the name check below.
					if(ActionType.CUSTOM.getKey().equals(actionName) && trigerFlow.getAction().equals(actionAlias)){
						defKey = trigerFlow.getTrigerFlowKey();
						define = this.bpmDefineService.getBpmDefinitionByDefKey(defKey);
						if(BeanUtils.isEmpty(define)){
							logger.warn(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startOutgoing.define",defKey));
							continue;
						}
						defId = define.getDefId();
						idx++; continue;
					}
					
					if(trigerFlow.getAction().equals(actionName)){
						defKey = trigerFlow.getTrigerFlowKey();
						define = this.bpmDefineService.getBpmDefinitionByDefKey(defKey);
						if(BeanUtils.isEmpty(define)){
							logger.warn(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startOutgoing.define",defKey));
							continue;
						}
						defId = define.getDefId();
						idx++;
					}
				}
				
				// 若没找到相应的流程定义，抛出异常
				if(idx == 0){
					throw new BaseException(StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getCode(),StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getText(),new Object[] {});
				}
				// 若找到多个流程定义，抛出异常
				if(idx > 1){
					throw new BaseException(StateEnum.ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES.getCode(),StateEnum.ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES.getText(),new Object[] {});
				}
			}
			
			List<IBpmNodeDefine> outgoingNodes = new ArrayList<IBpmNodeDefine>();
			
			// 获取流程实例（起始节点，首节点）
			IBpmProcDefine<IBpmProcExtendDefine> procDefinition = bpmDefineReader.getBpmProcDefine(defId);
			List<IBpmNodeDefine> firstNodes = bpmDefineReader.findStartNode(defId);
			
			BpmDefineAttributes attributes = procDefinition.getBpmProcExtendDefine().getExtendAttributes();
			// Skipping the first node is the default; when on, the candidates are the outgoing
			// nodes of each first node instead of the first nodes themselves.
			boolean skipFirstNode = true;
			if(BeanUtils.isNotEmpty(attributes)){
				skipFirstNode = attributes.isSkipFirstNode();
			}
			outgoingNodes.addAll(firstNodes);
			if(skipFirstNode) {// 是否跳过第一个节点
				outgoingNodes.clear();
				for(IBpmNodeDefine node : firstNodes){
					outgoingNodes.addAll(node.getOutgoingNodeList());
				}
			}
			
			// 判断流程实例中的路径
			Map<String, String> nodeSupportSelectPath = new HashMap<String, String>();
			// Gateways are expanded into the real nodes behind them, and nodeSupportSelectPath is
			// filled with each node's selectable flag.
			outgoingNodes = handlerSelectOutgoingNodes(outgoingNodes, nodeSupportSelectPath,true);
			result.addVariable("defId", defId);
			result.addVariable("nodeSupportSelectPath", nodeSupportSelectPath);
			result.addVariable("outgoingNodes", outgoingNodes);
			
			// A fresh instance id is generated only for this preview; no instance is created here.
			String instId = UniqueIdUtil.getId();
			
			String busData=preStartVo.getData();
			// setCmd places a task-finish command holding the data into BpmnContextUtil before
			// calcUsers runs, so the calculation below runs with that command in the context.
			setCmd(defId, instId, busData);
			// 节点执行人计算
			this.calcUsers(ContextUtil.getCurrentUserId(), defId, instId, outgoingNodes, result,"outgoingNodesUsersMap", true, true);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		
		return result;
	}
	
	private void setCmd(String defId,String instId,String busData){
		// The data object is built from the raw JSON for the process's BO key and version and
		// stored under the BO code as the bo_inst_ transit variable; a failed creation is thrown
		// with the remote state and cause.
		Map<String, DataObjectModel> map = new HashMap<String, DataObjectModel>();
		IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef = this.bpmDefineReader.getBpmProcDefine(defId);
		BpmProcExtendDefine bpmProcessDefExt = (BpmProcExtendDefine) bpmProcessDef.getBpmProcExtendDefine();
		ProcBoDefine boDef = bpmProcessDefExt.getBoDefine();
		String key = boDef.getKey();
		
		DataObjectModel dataObject = null;
		
		// without a business object key the map stays empty
		if (StringUtil.isNotBlank(key)) {
			APIResult<DataObjectModel> dataObjectResult = boInstanceService.createDataObject(new DataObjectVo(key, boDef.getVersion(),busData));
			
			if(dataObjectResult.isSuccess()){
				dataObject=dataObjectResult.getData();
				if (BeanUtils.isNotEmpty(dataObject)) {
					map.put(dataObject.getBoDef().getCode(), dataObject);
				}
			}else{
				throw new NotRequiredI18nException(dataObjectResult.getState(), dataObjectResult.getCause());
			}
		}
		
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setInstId(instId);
		cmd.setBusData((busData));
		cmd.addTransitVars("bo_inst_", map);
		BpmnContextUtil.setActionCmd(cmd);
	}
	
	
	
	protected void calcUsers(String startId, String defId, String instId, List<IBpmNodeDefine> nodeList, APIResult<Void> result,String key,
            boolean runtimePreview, boolean preview) {
        // For each node the identities are resolved from start user, definition, instance and
        // node, then extracted to user maps keyed by node id. The JSON string goes under key and
        // the raw map under key plus "Object"; an empty node list adds neither.
        if (BeanUtils.isNotEmpty(nodeList)) {
            Map<String, List<Map<String, String>>> userListMap = new HashMap<String, List<Map<String, String>>>();
            for (IBpmNodeDefine nodeDef : nodeList) {
                List<BpmIdentity> userList = bpmIdentityService.findByDefIdNodeIdData(startId, defId, instId, nodeDef.getNodeId(), runtimePreview, preview);
                List<Map<String, String>> userMapList = bpmIdentityExtractService.extractUser(userList);
                userListMap.put(nodeDef.getNodeId(), userMapList);
            }
            result.addVariable(key, JacksonUtil.toJsonString(userListMap));
            result.addVariable(StringUtil.build(key, "Object"), userListMap);
        }
    }

	
	/**
	 * 判断是否是选择路径
	 * @param outgoingNodes
	 * @param nodeSupportSelectPath
	 */
	protected List<IBpmNodeDefine> handlerSelectOutgoingNodes(List<IBpmNodeDefine> outgoingNodes, Map<String,String> nodeSupportSelectPath, boolean support){
		// Gateways are replaced by the nodes behind them: successors of an exclusive gateway are
		// marked "true" (path selectable), successors of inclusive or parallel gateways "false",
		// and each gateway resets the flag instead of inheriting it. Example: exclusive gateway to
		// A and B gives A:true, B:true; a parallel gateway to C and D gives false for both.
		if(BeanUtils.isEmpty(outgoingNodes))return Collections.emptyList();
		List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
		for(IBpmNodeDefine bpmNodeDef : outgoingNodes){
			NodeType nodeType = bpmNodeDef.getType();
			
			if(NodeType.EXCLUSIVEGATEWAY.equals(nodeType)){// 遇到分支网关，继续往后递归
				returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList(), nodeSupportSelectPath, true));
			}
			else if(NodeType.INCLUSIVEGATEWAY.equals(nodeType) || NodeType.PARALLELGATEWAY.equals(nodeType)){// 遇到包含或并行网关，继续往后递归
				returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList(), nodeSupportSelectPath, false));
			}else{
				// A null map is allowed and only skips recording; a node reached through two
				// branches is listed twice and keeps the flag of its last visit.
				if(null != nodeSupportSelectPath)nodeSupportSelectPath.put(bpmNodeDef.getNodeId(), Boolean.valueOf(support).toString());
				returnList.add(bpmNodeDef);
			}
		}
		
		return returnList;
	}
	
	@ApiOperation(value = "根据流程定义key和业务主键获取相关流程实例", notes = "根据流程定义key和业务主键获取相关流程实例")
	public APIResult<IBpmProcInst> getByDefKeyBizKey(
			@ApiParam(name="defKey",value="流程定义key",required=false)@RequestParam(name="defKey",required=false) String defKey,
			@ApiParam(name="bizKey",value="业务主键",required=false)@RequestParam(name="bizKey",required=false) String bizKey) {
		APIResult<IBpmProcInst> result = new APIResult<IBpmProcInst>();
		try {
			// The matching instance, or null data when none exists, is returned without further
			// checks.
			IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
			result.setData(po);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(value = "根据业务主键获取审批的处理状态或动作", notes = "根据业务主键获取审批的处理状态或动作")
	public APIResult<String> getActionStatus(
			@ApiParam(name="bizKey",value="业务主键",required=true) @RequestParam(name="bizKey",required=true) String bizKey) {
		APIResult<String> result = new APIResult<String>();
		try {
			//状态名称
			String actionName="";
			// 判断流程是否发起
			IBpmProcInst procInst = this.bpmInstRepository.getInfoByBizKey(bizKey);
			if(BeanUtils.isEmpty(procInst)){
				result.setData(actionName);;
				return result;
			}
			String instId=procInst.getId();
			// The action name comes from the command stored in BpmnContextUtil for that instance
			// id, cast to a task-finish command.
			IbpsTaskFinishCmd taskCmd=(IbpsTaskFinishCmd) BpmnContextUtil.getActionCmd(instId);
			actionName=taskCmd.getActionName();
			result.setData(actionName);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}


	@ApiOperation(
			value = "业务数据启动流程（列表页）", 
			notes = "业务数据启动流程（列表页）",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<String> startFlowFromList(
			@ApiParam(name="ids",value="业务主键", required =true )@RequestParam(name = "ids", required = true) String[] ids,
			@ApiParam(name="formKey",value="表单标识", required = true)@RequestParam(name = "formKey", required = true) String formKey,
			@ApiParam(name="defKey",value="流程定义标识", required = true)@RequestParam(name = "defKey", required = true)  String defKey) {
		APIResult<String> result = new APIResult<String>();

		try {
			// Data is always read in "table" save type, with the BO definition found through the
			// form key; an empty id array only sets a "nothing selected" message.
			String saveType="table";
			DataObjectModel dataObject = null;
			IbpsProcInstCmd cmd = null;
			BoDefPo boDefPo = null;
			if (BeanUtils.isNotEmpty(ids)) {
				IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
				APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
				if(boDefPoResult.isSuccess()){
					boDefPo = boDefPoResult.getData();
				}else{
					result.setState(boDefPoResult.getState());
					result.setCause(boDefPoResult.getCause());
					return result;
				}
				
				String code = boDefPo.getCode();
				Integer version = boDefPo.getVersion();
				List<ProcInstCmd> cmds=new ArrayList<ProcInstCmd>();
				for (String id : ids) {
					// Every id is checked and loaded before anything starts, so one already
					// started id throws and one failed lookup returns early, and in both cases no
					// instance of the batch is started.
					if (isStarted(id, defKey)) {// 判断数据是否已存在
						throw new BaseException(StateEnum.ERROR_BPMN_INST_DATA_FOR_THE_STARTED_PROCESS_EXIST.getCode(),StateEnum.ERROR_BPMN_INST_DATA_FOR_THE_STARTED_PROCESS_EXIST.getText(),new Object[] {});
					}
					APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(saveType, id, code, version);
					if(boResult.isSuccess()){
						dataObject = boResult.getData();
					}else{
						result.setState(boResult.getState());
						result.setCause(boResult.getCause());
						return result;
					}
					
					// The builder sets isSaveBusinessData to true, so it must be overridden to
					// false afterwards: the rows already exist and only the instances are created.
					cmd = getStartCmd(defKey, "", dataObject.getData(),  id);
					// 是否保存业务数据
					BpmCmdVariableUtil.setIsSaveBusinessData(cmd,  false);
					cmds.add(cmd);
				}
				// All commands are started together through the list overload.
				bpmProcInstService.startProcInst(cmds);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}

		} catch(Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(
			value = "业务数据异步启动流程（列表页）", 
			notes = "业务数据异步启动流程（列表页）", 
			hidden = true,
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
	public APIResult<String> startFlowFromListAsync(
			@ApiParam(name="ids",value="业务主键",required=true)@RequestParam(name="ids",required=true)  String[] ids,
			@ApiParam(name="formKey",value="表单标识",required=true)@RequestParam(name="formKey",required=true)  String formKey,
			@ApiParam(name="defKey",value="流程定义标识",required=true)@RequestParam(name="defKey",required=true) String defKey) {
		APIResult<String> result = new APIResult<String>();
		
		try {
			String saveType="table";
			DataObjectModel dataObject = null;
			IbpsProcInstCmd cmd = null;
			BoDefPo boDefPo = null;
			if (BeanUtils.isNotEmpty(ids)) {
				IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
				APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
				if(boDefPoResult.isSuccess()){
					boDefPo = boDefPoResult.getData();
				}else{
					result.setState(boDefPoResult.getState());
					result.setCause(boDefPoResult.getCause());
					return result;
				}
				
				String code = boDefPo.getCode();
				Integer version = boDefPo.getVersion();
				// Unlike the synchronous version, each command is handed off as soon as it is
				// built, so ids earlier in the array may already be queued when a later id fails
				// its check.
				for (String id : ids) {
					if (isStarted(id, defKey)) {// 判断数据是否已存在
						throw new BaseException(StateEnum.ERROR_BPMN_INST_DATA_FOR_THE_STARTED_PROCESS_EXIST.getCode(),StateEnum.ERROR_BPMN_INST_DATA_FOR_THE_STARTED_PROCESS_EXIST.getText(),new Object[] {});
					}
					APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(saveType, id, code, version);
					if(boResult.isSuccess()){
						dataObject = boResult.getData();
					}else{
						result.setState(boResult.getState());
						result.setCause(boResult.getCause());
						return result;
					}
					
					cmd = getStartCmd(defKey, "", dataObject.getData(),  id);
					// 是否保存业务数据
					BpmCmdVariableUtil.setIsSaveBusinessData(cmd,  false);
					bpmProcInstService.startProcInstAsync(cmd);
				}
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}
		} catch(Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	private Boolean isStarted(String id, String defKey) {
		// Returns true when an instance exists for this definition key and business key; a lookup
		// failure is logged and also reported as started, so callers refuse to start. A blank id
		// or key returns false.
		if (StringUtil.isNotEmpty(id) && StringUtil.isNotEmpty(defKey)) {
			try {
				IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, id);
				return !BeanUtils.isEmpty(po);// 查不到
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return true;
			}
		}
		return false;
	}
	
	private IbpsProcInstCmd getStartCmd(APIRequest request,String defKey,String busData,String id) {
		
		// A non-empty id means existing data: it becomes the business key and the save mode is
		// "default"; otherwise a fresh id is generated and the mode is "add".
		boolean upd=StringUtil.isNotEmpty(id);
		id=upd?id:UniqueIdUtil.getId();
		
		IBpmDefine bpmDefine= this.bpmDefineService.getBpmDefinitionByDefKey(defKey,false);
		if (BeanUtils.isEmpty(bpmDefine)) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(),String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defKey),new Object[] { defKey });
		}
		
		// 跳转类型和参数
		String jumpType = RequestUtil.getString(request, "jumpType","common");
		String destination = RequestUtil.getString(request, "destination","");
		
		// 指定人员
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		
		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setBusinessKey(id);
		cmd.setFlowKey(defKey);
		cmd.setDestination(destination);
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		
		// The repeat property defaults to true here, unlike the request-based builder, so the
		// duplicate check only runs when it is configured as false.
		Boolean dataMultipleUse=AppUtil.getProperty("bpm.inst.businessKey.repeat",Boolean.class,true);
		//允许同一定义关联多流程实例的数据key
		if(!dataMultipleUse){
			IBpmProcInst bpmInstPo=this.bpmInstRepository.getByDefKeyBizKey(defKey, id);
			if(BeanUtils.isNotEmpty(bpmInstPo)){
				//查看数据是否已存在
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getCode(),String.format(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getText(), id),new Object[] { id });
			}
		}
		
		cmd.setDestination(destination);
		cmd.setNodeUsers(nodeUsers);
		
		// Version is fixed at 0, and the id is passed as dataId, which createCmd only uses when
		// busData is empty.
		createCmd(bpmDefine.getDefId(), 0, specUserMap, cmd, id,busData);
		
		// No vars are supplied, so only the declared variable definitions feed the start
		// variables.
		cmd.setVariables(getProcStartVars(bpmDefine.getDefId(),null));
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd,  true);
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd,  upd?"default":"add");
		
		return cmd;
	}
	
	
	

	
	
	/**
	 * Same as the request-based builder but without a request: specified users are an empty JSON
	 * array, no jump type is set, and the destination is whatever the caller passes, an empty
	 * string at every call site here.
	 */
	private IbpsProcInstCmd getStartCmd(String defKey, String destination, String busData, String id) {

		boolean upd = StringUtil.isNotEmpty(id);
		id = upd ? id : UniqueIdUtil.getId();

		IBpmDefine bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey, false);
		if (BeanUtils.isEmpty(bpmDefine)) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(),
					String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defKey), new Object[] { defKey });
		}

		// 指定人员
		String nodeUsers = "[]";
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);

		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setFlowKey(defKey);
		cmd.setBusinessKey(id);

		// The repeat property defaults to true, so the duplicate-key check is off unless it is
		// configured as false.
		Boolean dataMultipleUse = AppUtil.getProperty("bpm.inst.businessKey.repeat", Boolean.class, true);
		// 允许同一定义关联多流程实例的数据key
		if (!dataMultipleUse) {
			IBpmProcInst bpmInstPo = this.bpmInstRepository.getByDefKeyBizKey(defKey, id);
			if (BeanUtils.isNotEmpty(bpmInstPo)) {
				// 查看数据是否已存在
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getCode(),
						String.format(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getText(), id),
						new Object[] { id });
			}
		}
		

		cmd.setDestination(destination);
		cmd.setNodeUsers(nodeUsers);

		createCmd(bpmDefine.getDefId(), 0, specUserMap, cmd, id, busData);
		
		cmd.setVariables(getProcStartVars(bpmDefine.getDefId(), null));
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, true);
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd,
				upd ? "default" : "add");

		return cmd;
	}
	
	
	
	
	
	@ApiOperation(
			value = "业务数据启动流程（编辑页）", 
			notes = "业务数据启动流程（编辑页）", 
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
	public APIResult<String> startFlowFromEdit(
			@ApiParam(name="busDataStartVo",value="业务数据请求数据对象",required=true)@RequestBody(required=true) BusDataStartVo busDataStartVo){
		APIResult<String> result =new APIResult<String>();
		String pk = busDataStartVo.getPk();
		String data =busDataStartVo.getData();
		String flowKey =busDataStartVo.getFlowKey();
		IbpsProcInstCmd cmd = null;
		try {
			// A blank pk makes isStarted return false and the builder generate a new business key
			// in "add" mode; a pk already bound to an instance of the flow throws.
			if (isStarted(pk, flowKey)) {
				throw new BaseException(StateEnum.ERROR_BPMN_INST_INSTANCES_ALREADY_ASSOCIATED.getCode(),StateEnum.ERROR_BPMN_INST_INSTANCES_ALREADY_ASSOCIATED.getText(),new Object[] {});
			}
			

			cmd = getStartCmd(flowKey, "", data,  pk);
			IBpmProcInst bpmProcInst = bpmProcInstService.startProcInst(cmd);
			// The returned dataId is the business key the instance was started with, which equals
			// pk when one was given.
			result.addVariable("dataId", bpmProcInst.getBizKey());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
			
			
			
			
		}catch(Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(
			value = "业务数据异步启动流程（编辑页）", 
			notes = "业务数据异步 启动流程（编辑页）", 
			hidden = true,
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
	public APIResult<String> startFlowFromEditAsync(
			@ApiParam(name="busDataStartVo",value="业务数据请求数据对象",required=true)@RequestBody(required=true) BusDataStartVo busDataStartVo){
		APIResult<String> result =new APIResult<String>();
		String pk = busDataStartVo.getPk();
		String data =busDataStartVo.getData();
		String flowKey =busDataStartVo.getFlowKey();
		IbpsProcInstCmd cmd = null;
		try {
			if (isStarted(pk, flowKey)) {
				throw new BaseException(StateEnum.ERROR_BPMN_INST_INSTANCES_ALREADY_ASSOCIATED.getCode(),StateEnum.ERROR_BPMN_INST_INSTANCES_ALREADY_ASSOCIATED.getText(),new Object[] {});
			}
			

			cmd = getStartCmd(flowKey, "", data, pk);
			bpmProcInstService.startProcInstAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
		}catch(Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}


	@ApiOperation(value = "流程审批历史和审批意见", notes = "流程审批历史和审批意见")
	public APIResult<Map<String,Object>> flowHistoryAndOpinion(
			@ApiParam(name="flowHistoryVo",value="flowHistoryVo", required = true)@RequestBody(required = true)  FlowHistoryVo  flowHistoryVo){
		APIResult<Map<String,Object>> result = new APIResult<Map<String,Object>>();
		try {
			String instId = flowHistoryVo.getInstId() ;
			String taskId =  flowHistoryVo.getTaskId();
			String defId= null;
			// The definition id comes from the task, or from the running instance, falling back to
			// history; unlike flowHistory, no business key lookup is done here.
			if(StringUtil.isEmpty(instId) && StringUtil.isNotEmpty(taskId)){
				IBpmTask task = bpmTaskService.getByTaskId(taskId);
				if(BeanUtils.isEmpty(task)){
					throw new BaseException(StateEnum.ERROR_BPMN_INST_APPROVED.getCode(),StateEnum.ERROR_BPMN_INST_APPROVED.getText(),new Object[] {});
				}
				instId = task.getProcInstId();
				defId = task.getProcDefId();
			}else if(StringUtil.isNotEmpty(instId)){
				BpmInstPo instPo = bpmInstRepository.get(instId);
				if(BeanUtil.isNotEmpty(instPo)){
					defId = instPo.getProcDefId();
				}else{
					BpmInstHisPo  instHisPo = bpmInstHisRepository.get(instId);
					defId = instHisPo.getProcDefId();
				}
			}
			
			if(StringUtil.isBlank(instId)){
				if(flowHistoryVo.isIgnoreInstIdNull()){
					setExceptionResult(result, StateEnum.WARN.getCode(),I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.flowHistory"), null);
					return result;
				}else{
					throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(),StateEnum.ERROR_BPMN_INST_ID.getText(),new Object[] {});
				}
			}
			// Opinions and history are assembled for the definition, instance and current user in
			// one map.
			Map<String, Object> attributes = bpmFormService.getFormOpinionAndHistory(defId, instId, ContextUtil.getCurrentUserId());
			result.setData(attributes);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(
			value = "业务数据启动流程（列表页）", 
			notes = "业务数据启动流程（列表页）",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<String> startFlowFromListByRequest(
			@ApiParam(name="request",value="传入查询请求json字符串",required=true)@RequestBody(required=true) APIRequest request){
		APIResult<String> result = new APIResult<String>();
		try {
			
			// All three parameters are validated before any lookup, each missing one throwing
			// ERROR_PARTY_PARAMETER_EMPTY with the parameter's name.
			String[] ids = RequestUtil.getStringAryByStr(request, "ids");				
			if (BeanUtils.isEmpty(ids)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "ids:数据主键数组"),new Object[] { "ids:数据主键数组" });
			}
			String formKey = RequestUtil.getString(request, "formKey");				
			if (StringUtil.isBlank(formKey)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "formKey:表单标识"),new Object[] { "formKey:表单标识" });
			}
			String defKey = RequestUtil.getString(request, "defKey");
			if (StringUtil.isBlank(defKey)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "defKey:流程标识"),new Object[] { "defKey:流程标识" });
			}

			String saveType="table";
			DataObjectModel dataObject = null;
			IbpsProcInstCmd cmd = null;
			BoDefPo boDefPo = null;
			if (BeanUtils.isNotEmpty(ids)) {
				IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
				APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
				if(boDefPoResult.isSuccess()){
					boDefPo = boDefPoResult.getData();
				}else{
					result.setState(boDefPoResult.getState());
					result.setCause(boDefPoResult.getCause());
					return result;
				}
				
				String code = boDefPo.getCode();
				Integer version = boDefPo.getVersion();
				List<ProcInstCmd> cmds=new ArrayList<ProcInstCmd>();
				for (String id : ids) {
					// The batch is all-or-nothing up to the start call: a started id throws and a
					// failed lookup returns before any command is started.
					if (isStarted(id, defKey)) {// 判断数据是否已存在
						throw new BaseException(StateEnum.ERROR_BPMN_INST_DATA_FOR_THE_STARTED_PROCESS_EXIST.getCode(),StateEnum.ERROR_BPMN_INST_DATA_FOR_THE_STARTED_PROCESS_EXIST.getText(),new Object[] {});
					}
					
					APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(saveType, id, code, version);
					if(boResult.isSuccess()){
						dataObject = boResult.getData();
					}else{
						result.setState(boResult.getState());
						result.setCause(boResult.getCause());
						return result;
					}
					
					
					// The request-based builder is used so the request's jump type, destination
					// and specified users apply to every command in the batch.
					cmd = getStartCmd(request,defKey, dataObject.getData(), id);
					
					// 是否保存业务数据
					BpmCmdVariableUtil.setIsSaveBusinessData(cmd,  false);
					cmds.add(cmd);
				}
				bpmProcInstService.startProcInst(cmds);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}

		} catch(Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);;
		}
		return result;
	}
	
	@ApiOperation(
			value = "业务数据异步启动流程（列表页）", 
			notes = "业务数据异步启动流程（列表页）",
			hidden = true, 
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<String> startFlowFromListByRequestAsync(
			@ApiParam(name="request",value="传入查询请求json字符串",required=true)@RequestBody(required=true) APIRequest request){
		APIResult<String> result = new APIResult<String>();
		try {
			String[] ids = RequestUtil.getStringAryByStr(request, "ids");
			if (BeanUtils.isEmpty(ids)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "ids:数据主键数组"),new Object[] { "ids:数据主键数组" });
			}
			String formKey = RequestUtil.getString(request, "formKey");
			if (StringUtil.isBlank(formKey)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "formKey:表单标识"),new Object[] { "formKey:表单标识" });
			}
			String defKey = RequestUtil.getString(request, "defKey");
			if (StringUtil.isBlank(defKey)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "defKey:流程标识"),new Object[] { "defKey:流程标识" });
			}
			IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
			APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
			if(!boDefPoResult.isSuccess()){
				result.setState(boDefPoResult.getState());
				result.setCause(boDefPoResult.getCause());
				return result;
			}
			BoDefPo boDefPo = boDefPoResult.getData();
			// Each command is handed off as soon as it is built, with the caller's request
			// attributes and MDC attached, so ids before a failing one may already be queued.
			for (String id : ids) {
				if (isStarted(id, defKey)) {// 判断数据是否已存在
					throw new BaseException(StateEnum.ERROR_BPMN_INST_DATA_FOR_THE_STARTED_PROCESS_EXIST.getCode(),StateEnum.ERROR_BPMN_INST_DATA_FOR_THE_STARTED_PROCESS_EXIST.getText(),new Object[] {});
				}
				APIResult<DataObjectModel> boResult = boInstanceService.getDataObject("table", id, boDefPo.getCode(), boDefPo.getVersion());
				if(!boResult.isSuccess()){
					result.setState(boResult.getState());
					result.setCause(boResult.getCause());
					return result;
				}
				IbpsProcInstCmd cmd = getStartCmd(request, defKey, boResult.getData().getData(), id);
				// 是否保存业务数据
				BpmCmdVariableUtil.setIsSaveBusinessData(cmd,  false);
				cmd.setServletRequestAttributes(((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()));
				cmd.setMDC(LogUtil.getMDC());
				bpmProcInstService.startProcInstAsync(cmd);
			}
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
		} catch(Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(value = "业务数据启动流程（编辑页）", notes = "业务数据启动流程（编辑页）", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	public APIResult<String> startFlowFromEditByRequest(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<String> result = new APIResult<String>();
		
		// This parsing and blank check run before the try block, so a missing busDataStartVo
		// throws to the caller instead of becoming an error result.
		String busDataStart = RequestUtil.getString(request, "busDataStartVo");
		if (StringUtil.isBlank(busDataStart)) {
			throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "busDataStartVo:数据启动对象"),new Object[] { "busDataStartVo:数据启动对象" });
		}
		BusDataStartVo busDataStartVo = JacksonUtil.getDTO(busDataStart, BusDataStartVo.class);
		
		String pk = busDataStartVo.getPk();
		String data =busDataStartVo.getData();
		String flowKey =busDataStartVo.getFlowKey();
		IbpsProcInstCmd cmd = null;
		try {
			// A blank pk passes the check and starts with a generated key; a pk already bound to
			// an instance of the flow throws.
			if (isStarted(pk, flowKey)) {
				throw new BaseException(StateEnum.ERROR_BPMN_INST_INSTANCES_ALREADY_ASSOCIATED.getCode(),StateEnum.ERROR_BPMN_INST_INSTANCES_ALREADY_ASSOCIATED.getText(),new Object[] {});
			}
			

			cmd = getStartCmd(request, flowKey, data, pk);
			IBpmProcInst bpmProcInst = bpmProcInstService.startProcInst(cmd);
			// dataId carries the business key used for the new instance.
			result.addVariable("dataId", bpmProcInst.getBizKey());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
			
		}catch(Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(value = "业务数据异步启动流程（编辑页）", notes = "业务数据异步 启动流程（编辑页）", hidden = true, extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<String> startFlowFromEditByRequestAsync(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<String> result = new APIResult<String>();
		try {
			// Unlike the synchronous variant, the parameter check sits inside the try block, so a
			// missing busDataStartVo becomes an error result.
			String busDataStart = RequestUtil.getString(request, "busDataStartVo");
			if (StringUtil.isBlank(busDataStart)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "busDataStartVo:数据启动对象"),new Object[] { "busDataStartVo:数据启动对象" });
			}
			BusDataStartVo busDataStartVo = JacksonUtil.getDTO(busDataStart, BusDataStartVo.class);
			if (isStarted(busDataStartVo.getPk(), busDataStartVo.getFlowKey())) {
				throw new BaseException(StateEnum.ERROR_BPMN_INST_INSTANCES_ALREADY_ASSOCIATED.getCode(),StateEnum.ERROR_BPMN_INST_INSTANCES_ALREADY_ASSOCIATED.getText(),new Object[] {});
			}
			IbpsProcInstCmd cmd = getStartCmd(request, busDataStartVo.getFlowKey(), busDataStartVo.getData(), busDataStartVo.getPk());
			// Request attributes and MDC are attached because the start runs after this method
			// returns; no data id can be reported.
			cmd.setServletRequestAttributes(((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()));
			cmd.setMDC(LogUtil.getMDC());
			bpmProcInstService.startProcInstAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
		}catch(Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode() ,StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}


}
