/*
 * Declares the read endpoints under /bpm/definition/setting: the settings map of a definition, its
 * form variables as text, and the button lists for a node type.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.cloud.entity.APIResult;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;

@ResponseBody
@RequestMapping("/bpm/definition/setting")
public interface IBpmDefinitionSettingService {

	/**
	 * All four parameters are optional, so any of them can arrive as null, and together they pick
	 * the definition and its parent node.
	 */
	@RequestMapping("/setting") APIResult<Map<String, Object>> setting(@RequestParam(name = "defId", required = false) String defId, @RequestParam(name = "defKey", required = false) String defKey, @RequestParam(name = "parentDefId", required = false) String parentDefId, @RequestParam(name = "parentNodeId", required = false) String parentNodeId);
	@RequestMapping("/buildFormVars") APIResult<String> buildFormVars(@RequestParam(name = "defId", required = true) String defId);
	/**
	 * The request parameter is nodeType, while the Java parameter is named type.
	 */
	@RequestMapping("/editButton") APIResult<List<Button>> editButton(@RequestParam(name = "nodeType", required = true) String type);
	@RequestMapping("/initButton") APIResult<List<Button>> initButton(@RequestParam(name = "nodeType", required = true) String type);

}
