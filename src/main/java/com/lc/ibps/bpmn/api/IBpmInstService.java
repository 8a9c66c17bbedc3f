/*
 * Spring MVC read contract for process instances under /bpm/instance: paged queries, lookups by id
 * or by definition and business key, start and form data, flow history and flow diagrams, all
 * wrapped in APIResult. Many results are untyped maps, so the implementation fixes their keys, not
 * this interface. Optional String parameters arrive null when omitted, while the optional booleans
 * default to false.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.model.FlowHistoryVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;

@ResponseBody
@RequestMapping("/bpm/instance")
public interface IBpmInstService {

	/**
	 * The APIRequest body carries the query, and results come back as an APIPageList of BpmInstPo.
	 */
	@RequestMapping("/query") APIResult<APIPageList<BpmInstPo>> query(@RequestBody(required=true) APIRequest request);
	@RequestMapping("/get") APIResult<BpmInstPo> get(@RequestParam(name="id",required=true) String id);
	/**
	 * Only defKey is required; defId and proInstId may be left out, so a caller can ask by key
	 * alone.
	 */
	@RequestMapping("/toStart") APIResult<Map<String, Object>> toStart(@RequestParam(name="defId",required=false) String defId, @RequestParam(name = "defKey", required = true) String defKey, @RequestParam(name="proInstId",required=false) String proInstId);
	/**
	 * copy is parsed from its request string; absent means false, and a non-boolean value fails
	 * binding.
	 */
	@RequestMapping("/getFormData") APIResult<Map<String, Object>> getFormData(@RequestParam(name = "defId", required = true) String defId, @RequestParam(name = "proInstId", required = false) String proInstId, @RequestParam(name = "copy", required = false, defaultValue = "false") boolean copy);
	@RequestMapping("/instFormInfo") APIResult<Map<String, Object>> instFormInfo(@RequestParam(name = "instId", required = true) String instId);
	@RequestMapping("/flowHistory") APIResult<List<IBpmTaskApproval>> flowHistory(@RequestBody(required = true) FlowHistoryVo flowHistoryVo);
	@RequestMapping("/flowHistorySign") APIResult<List<IBpmTaskApproval>> flowHistorySign(@RequestParam(name ="batch",required = true) String batch);
	/**
	 * The Java parameter procInstanceId binds from the request parameter named instId; the result
	 * is a list of lists, not a flat list.
	 */
	@RequestMapping("/flowHistoryCallSub") APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(@RequestParam(name ="instId",required = true) String procInstanceId, @RequestParam(name ="nodeId",required = true) String nodeId);
	/**
	 * Every parameter is optional, so a request with none of them still binds and reaches the
	 * implementation.
	 */
	@RequestMapping("/flowImage") APIResult<Map<String, Object>> flowImage(@RequestParam(name = "id", required = false) String id, @RequestParam(name = "defKey", required = false) String defKey, @RequestParam(name ="bizKey",required = false) String bizKey);
	@RequestMapping("/flowImageXml") APIResult<Map<String, Object>> flowImageXml(@RequestParam(name = "instId", required = false) String instId, @RequestParam(name = "defId", required = false) String defId, @RequestParam(name = "defKey", required = false) String defKey, @RequestParam(name="bizKey",required=false) String bizKey, @RequestParam(name="taskId",required=false) String taskId, @RequestParam(name="ignoreInstIdNull",required=false,defaultValue="false") boolean ignoreInstIdNull);
	@RequestMapping("/getByDefKeyBizKey") APIResult<IBpmProcInst> getByDefKeyBizKey(@RequestParam(name="defKey",required=false) String defKey, @RequestParam(name="bizKey",required=false) String bizKey);
	@RequestMapping("/getActionStatus") APIResult<String> getActionStatus(@RequestParam(name="bizKey",required=true) String bizKey);
	@RequestMapping("/flowHistoryAndOpinion") APIResult<Map<String,Object>> flowHistoryAndOpinion(@RequestBody(required = true) FlowHistoryVo flowHistoryVo);

}
