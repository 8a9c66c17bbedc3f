/*
 * Spring MVC contract for changing process instances under /bpm/instance: saving, drafting,
 * removing and several ways of starting them. No method restricts the HTTP verb, so each path
 * accepts any verb. Most operations come in pairs whose second name ends in Async and takes
 * identical argument types, so a client switches between them by path alone. IBpmInstService
 * shares this prefix, so a path added here must also differ from its paths.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.vo.BusDataStartVo;
import com.lc.ibps.bpmn.vo.PreStartVo;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;

@ResponseBody
@RequestMapping("/bpm/instance")
public interface IBpmInstMgrService {

	@RequestMapping("/save") APIResult<Void> save(@RequestBody(required=true) BpmInstPo bpmInstPo);
	@RequestMapping("/saveDraft") APIResult<Void> saveDraft(@RequestBody(required=true) APIRequest request);
	@RequestMapping("/saveDraftAsync") APIResult<Void> saveDraftAsync(@RequestBody(required=true) APIRequest request);
	/**
	 * ids binds from repeated ids parameters or from one comma-separated value, which Spring
	 * splits into the array.
	 */
	@RequestMapping("/remove") APIResult<Void> remove(@RequestParam(name="ids",required=true) String[] ids);
	@RequestMapping("/start") APIResult<Void> start(@RequestBody(required=true) APIRequest request);
	@RequestMapping("/startAsync") APIResult<Void> startAsync(@RequestBody(required=true) APIRequest request);
	@RequestMapping("/startOutgoing") APIResult<Void> startOutgoing(@RequestBody(required=true) PreStartVo preStartVo);
	/**
	 * All three parameters are required, so Spring rejects a request lacking any of them before
	 * the implementation runs.
	 */
	@RequestMapping("/startFlowFromList") APIResult<String> startFlowFromList(@RequestParam(name = "ids", required = true) String[] ids, @RequestParam(name = "formKey", required = true) String formKey, @RequestParam(name = "defKey", required = true) String defKey);
	@RequestMapping("/startFlowFromListAsync") APIResult<String> startFlowFromListAsync(@RequestParam(name="ids",required=true) String[] ids, @RequestParam(name="formKey",required=true) String formKey, @RequestParam(name="defKey",required=true) String defKey);
	/**
	 * Typed form; the ByRequest variants accept a generic APIRequest body in place of this
	 * BusDataStartVo.
	 */
	@RequestMapping("/startFlowFromEdit") APIResult<String> startFlowFromEdit(@RequestBody(required=true) BusDataStartVo busDataStartVo);
	@RequestMapping("/startFlowFromEditAsync") APIResult<String> startFlowFromEditAsync(@RequestBody(required=true) BusDataStartVo busDataStartVo);
	@RequestMapping("/startFlowFromListByRequest") APIResult<String> startFlowFromListByRequest(@RequestBody(required=true) APIRequest request);
	@RequestMapping("/startFlowFromListByRequestAsync") APIResult<String> startFlowFromListByRequestAsync(@RequestBody(required=true) APIRequest request);
	@RequestMapping("/startFlowFromEditByRequest") APIResult<String> startFlowFromEditByRequest(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/startFlowFromEditByRequestAsync") APIResult<String> startFlowFromEditByRequestAsync(@RequestBody(required = true) APIRequest request);

}
