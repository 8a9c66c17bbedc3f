/*
 * Declares the read endpoints under /bpm/definition: paged queries from a JSON APIRequest, lookups
 * by id or key, existence checks, BPMN XML output, export and a print-template usage check.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;

@ResponseBody
@RequestMapping("/bpm/definition")
public interface IBpmDefinitionService {

	@RequestMapping("/query") APIResult<APIPageList<BpmDefinePo>> query(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/get") APIResult<BpmDefinePo> get(@RequestParam(name = "defId", required = true) String defId);
	@RequestMapping("/getByDefKey") APIResult<BpmDefinePo> getByDefKey(@RequestParam(name = "defKey", required = true) String defKey);
	/**
	 * defId is optional here and defKey is required.
	 */
	@RequestMapping("/isDefKeyExists") APIResult<Boolean> isDefKeyExists(@RequestParam(name = "defId", required = false) String defId, @RequestParam(name = "defKey", required = true) String defKey);
	/**
	 * Returns void, so the mapping produces no APIResult body; any output has to be written to the
	 * response directly.
	 */
	@RequestMapping("/bpmnXml") void bpmnXml(@RequestParam(name = "defId", required = true) String defId, @RequestParam(name = "type", required = true) String type);
	@RequestMapping("/export") APIResult<Void> export(@RequestParam(name = "ids", required = true) String[] ids);
	/**
	 * Both parameters are optional, unlike isDefKeyExists, so either may arrive as null.
	 */
	@RequestMapping("/checkExist") APIResult<Boolean> checkExist(@RequestParam(name = "defId", required = false) String defId, @RequestParam(name = "defKey", required = false) String defKey);
	@RequestMapping("/queryByFormKey") APIResult<APIPageList<BpmDefinePo>> queryByFormKey(@RequestBody(required = true) APIRequest request);
	/**
	 * Clients must call the path exactly as spelled, checkPrintTempalteUsed.
	 */
	@RequestMapping("/checkPrintTempalteUsed") APIResult<Boolean> checkPrintTempalteUsed(@RequestParam(name = "ids", required = true) String[] ids);

}
