/*
 * Declares two ways to save a definition's settings under /bpm/definition/setting: as defId and
 * data text in request parameters, or as a JSON BpmDefinitionSettingVo body. Both Java methods are
 * named saveSetting, and the parameter types and the paths tell them apart.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.vo.BpmDefinitionSettingVo;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;

@ResponseBody
@RequestMapping("/bpm/definition/setting")
public interface IBpmDefinitionSettingMgrService {

	@RequestMapping("/saveSetting") APIResult<Void> saveSetting(@RequestParam(name = "defId", required = true) String defId, @RequestParam(name = "data", required = true) String data);
	@RequestMapping("/saveSettingVo") APIResult<Void> saveSetting(@RequestBody(required = true) BpmDefinitionSettingVo bpmDefinitionSettingVo);

}
