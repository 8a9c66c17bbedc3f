/*
 * Backs the process-definition settings screen and its button editors. setting finds a definition
 * by id, by key, or through a parent call-activity node. It then packs the parsed process data,
 * diagram layout and message types into one map for the client, while buildFormVars returns only
 * the form-variable part of that parsed process. Both saveSetting overloads XSS-escape the
 * submitted settings text before handing it to BpmDefine, and the two button methods fetch a node
 * type's buttons and sort them only when a configuration flag asks. Every endpoint catches any
 * exception and reports it through setExceptionResult with the generic BPMN error code instead of
 * throwing.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.util.XssUtil;
import com.lc.ibps.bpmn.api.IBpmDefinitionSettingMgrService;
import com.lc.ibps.bpmn.api.IBpmDefinitionSettingService;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.domain.BpmDefine;
import com.lc.ibps.bpmn.helper.BpmButtonConfig;
import com.lc.ibps.bpmn.helper.BpmDefineDataBuilder;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.utils.NotifyUtil;
import com.lc.ibps.bpmn.vo.BpmDefinitionSettingVo;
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

/**
 * 流程定义配置 - 提供者
 *
 */
@Api(tags = "流程定义配置", value = "流程定义配置")
@Service
public class BpmDefinitionSettingProvider extends GenericProvider implements IBpmDefinitionSettingService, IBpmDefinitionSettingMgrService {
	/**
	 * The collaborators below are injected lazily, so each bean is resolved on first use rather
	 * than when this provider is built.
	 */
	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	@Lazy
	private DiagramService diagramService;
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private BpmDefine bpmDefine;

	/**
	 * Lookup order: a non-blank defId wins, and the key and parent fields are then ignored.
	 * Otherwise the key is used, and if both parent ids are also set, the call-activity definition
	 * under that parent node replaces the key's match. For example defKey="k", parentDefId="p",
	 * parentNodeId="n" yields the definition bound to node n of p, not the one found for k.
	 */
	@ApiOperation(value = "流程定义配置", notes = "流程定义配置（设置流程图、全局、节点）")
	@Override
	public APIResult<Map<String, Object>> setting(@ApiParam(name = "defId", value = "流程定义ID", required = false) @RequestParam(name = "defId", required = false) String defId,
			@ApiParam(name = "defKey", value = "流程定义标识", required = false) @RequestParam(name = "defKey", required = false) String defKey,
			@ApiParam(name = "parentDefId", value = "父流程定义ID", required = false) @RequestParam(name = "parentDefId", required = false) String parentDefId,
			@ApiParam(name = "parentNodeId", value = "父流程节点ID", required = false) @RequestParam(name = "parentNodeId", required = false) String parentNodeId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmDefinePo po = null;
			if (StringUtil.isNotBlank(defId)) {
				po = bpmDefineRepository.getByDefId(defId);
			} else if (StringUtil.isNotBlank(defKey)) {
				po = bpmDefineRepository.getByDefKey(defKey);
				// The key must match a stored definition even when parent ids are given, so an
				// unknown key fails here before the call-activity lookup runs.
				if (BeanUtils.isEmpty(po)) {
					throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_NOT_FOUND.getCode(), StateEnum.ERROR_BPMN_DEFINITION_NOT_FOUND.getText());
				}
				if (StringUtil.isNotBlank(parentDefId) && StringUtil.isNotBlank(parentNodeId)) {
					po = bpmDefineRepository.getCallActivity(parentDefId, parentNodeId, null);
					if (BeanUtils.isEmpty(po)) {
						throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_INCOMPLETE.getCode(), StateEnum.ERROR_BPMN_DEFINITION_INCOMPLETE.getText());
					}
				}
				// The found record's id becomes defId, so the parsed process and layout read below
				// follow the call activity when one replaced the key's match.
				defId = po.getDefId();
			}

			// This fires only when both defId and defKey were blank, because the key branch always
			// sets defId from a non-empty record.
			if (StringUtil.isBlank(defId)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_ID_EMPTY.getCode(), StateEnum.ERROR_BPMN_DEFINITION_ID_EMPTY.getText());
			}

			// Fails with the definition-empty error when the id names no parsed process, which
			// also covers a defId that matched no stored record.
			IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);
			if (BeanUtils.isEmpty(procDef)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_EMPTY.getCode(), StateEnum.ERROR_BPMN_DEFINITION_EMPTY.getText());
			}
			String data = BpmDefineDataBuilder.build(defId, procDef);
			BpmDefLayout bpmDefLayout = diagramService.getLayoutByDefId(defId);
			String messageTypes = NotifyUtil.buildMessageTypeListString();
			String subProcess = NodeType.SUBPROCESS.getKey();

			// The map keys are the fixed names the client reads: defId, bpmDefinition,
			// bpmDefLayout, messageTypes, data and subProcess.
			Map<String, Object> settingMap = Maps.newHashMap();
			settingMap.put("defId", defId);
			// Holds the record from the last lookup that ran; with a key plus parent ids, this is
			// the call activity's definition rather than the key's.
			settingMap.put("bpmDefinition", po);
			settingMap.put("bpmDefLayout", bpmDefLayout);
			settingMap.put("messageTypes", messageTypes);
			settingMap.put("data", data);
			settingMap.put("subProcess", subProcess);
			result.setData(settingMap);
		} catch (Exception e) {
			// Any failure, including the not-found BaseExceptions thrown above, ends here, so
			// callers receive an ERROR_BPMN result rather than an exception.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "buildFormVars", notes = "buildFormVars")
	@Override
	public APIResult<String> buildFormVars(@ApiParam(name = "defId", value = "defId", required = true) @RequestParam(name = "defId", required = true) String defId) {
		APIResult<String> result = new APIResult<String>();
		try {
			IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);
			// An unknown defId is not treated as an error: the result comes back with no data and
			// no exception.
			if (procDef != null) {
				String formVars = BpmDefineDataBuilder.buildFormVars(procDef);
				result.setData(formVars);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Form-parameter variant, hidden from the API listing; like the body variant it escapes the
	 * data before saving.
	 */
	@ApiOperation(value = "保存流程定义设置", notes = "保存流程定义设置", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> saveSetting(@ApiParam(name = "defId", value = "defId", required = true) @RequestParam(name = "defId", required = true) String defId,
			@ApiParam(name = "data", value = "data", required = true) @RequestParam(name = "data", required = true) String data) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The text is escaped before the domain save, so the raw submitted text is not what
			// gets stored.
			bpmDefine.saveSetting(defId, XssUtil.escapeXSS(data));
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionSettingProvider.saveSetting"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存流程定义设置", notes = "保存流程定义设置", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> saveSetting(@ApiParam(name = "bpmDefinitionSettingVo", value = "保存的数据", required = true) @RequestBody(required = true) BpmDefinitionSettingVo bpmDefinitionSettingVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// This uses the same save path as the form-parameter overload; only the source of
			// defId and data differs.
			bpmDefine.saveSetting(bpmDefinitionSettingVo.getDefId(), XssUtil.escapeXSS(bpmDefinitionSettingVo.getData()));
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionSettingProvider.saveSetting"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "节点下的按钮编辑", notes = "节点下的按钮编辑")
	@Override
	public APIResult<List<Button>> editButton(@ApiParam(name = "nodeType", value = "nodeType", required = true) @RequestParam(name = "nodeType", required = true) String type) {
		APIResult<List<Button>> result = new APIResult<List<Button>>();
		try {
			// The type string is resolved through NodeType.get again below, so the sort uses the
			// same node type as this lookup.
			List<Button> buttons = BpmButtonConfig.getButtons(NodeType.get(type));
			// 是否强制顺序
			boolean isForceOrder = AppUtil.getProperty("bpm.task.button.force-order", Boolean.class, false);
			buttons = isForceOrder ? BpmButtonConfig.handleSort(buttons, NodeType.get(type)) : buttons;
			result.setData(buttons);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "节点下的按钮初始化", notes = "节点下的按钮初始化")
	@Override
	public APIResult<List<Button>>initButton(@ApiParam(name = "nodeType", value = "nodeType", required = true) @RequestParam(name = "nodeType", required = true) String type) {
		APIResult<List<Button>> result = new APIResult<List<Button>>();
		try {
			// This differs from editButton only in the extra true argument to getButtons; the
			// optional sort that follows is identical.
			List<Button> buttons = BpmButtonConfig.getButtons(NodeType.get(type), true);
			// 是否强制顺序
			boolean isForceOrder = AppUtil.getProperty("bpm.task.button.force-order", Boolean.class, false);
			buttons = isForceOrder ? BpmButtonConfig.handleSort(buttons, NodeType.get(type)) : buttons;
			result.setData(buttons);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
