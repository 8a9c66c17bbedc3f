/*
 * Saves and reads the guide text attached to a process definition. save rejects a guide that lacks
 * its content or definition id and otherwise delegates to BpmGuide, while get looks the guide up
 * by definition id through the repository. Both wrap any failure in setExceptionResult with the
 * generic BPMN error code.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmGuideMgrService;
import com.lc.ibps.bpmn.api.IBpmGuideService;
import com.lc.ibps.bpmn.domain.BpmGuide;
import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.bpmn.repository.BpmGuideRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 流程指南 - 提供者
 *
 */
@Api(tags = "流程指南", value = "流程指南")
@Service
public class BpmGuideProvider extends GenericProvider implements IBpmGuideService, IBpmGuideMgrService {
	/**
	 * Reads go through this repository and writes go through the domain object below; both are
	 * injected lazily and resolved on first use.
	 */
	@Resource
	@Lazy
	private BpmGuideRepository bpmGuideRepository;
	@Resource
	@Lazy
	private BpmGuide bpmGuide;

	@ApiOperation(value = "保存信息", notes = "保存流程指南", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmGuidePo", value = "流程指南对象", required = true) @RequestBody(required = true) BpmGuidePo bpmGuidePo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Both content and defId are required. An empty value in either ends the call with
			// only the failure message set, without setExceptionResult being called and without
			// anything being saved.
			if (StringUtil.isEmpty(bpmGuidePo.getContext()) || StringUtil.isEmpty(bpmGuidePo.getDefId())) {
				logger.error(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmGuideProvider.save.failure"));
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmGuideProvider.save.failure"));
				return result;
			}
			// The guard skips serialising the whole object to JSON when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.bpmn.provider.BpmGuideProvider.save()--------->parameter:{}", bpmGuidePo.toJsonString());
			}
			bpmGuide.save(bpmGuidePo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmGuideProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "查询流程指南", notes = "查询流程指南")
	@Override
	public APIResult<BpmGuidePo> get(@ApiParam(name = "defId", value = "流程指南id", required = true) @RequestParam(name = "defId", required = true) String defId) {
		APIResult<BpmGuidePo> result = new APIResult<BpmGuidePo>();
		try {
			// The guide found for the definition is returned as is; if none exists, the data may
			// be empty while the success message is still set.
			BpmGuidePo bpmGuidePo = bpmGuideRepository.getByDefId(defId);
			result.setData(bpmGuidePo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmGuideProvider.get"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
