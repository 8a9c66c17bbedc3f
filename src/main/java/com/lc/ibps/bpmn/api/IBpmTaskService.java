/*
 * Spring MVC read contract for tasks under /bpm/task: paged queries, lookup by id, a family of
 * to... endpoints keyed by task id, flow images, and node approval and executor views. Most
 * results are untyped maps whose keys the implementation fixes. Required parameters fail binding
 * when absent, and optional ones without a default arrive null.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;

@ResponseBody
@RequestMapping("/bpm/task")
public interface IBpmTaskService {

	@RequestMapping("/query") APIResult<APIPageList<BpmTaskPo>> query(@RequestBody(required = true) APIRequest request);
	/**
	 * Uses value= where the others use name=; Spring treats the two as aliases, so the parameter
	 * is still id.
	 */
	@RequestMapping("/get") APIResult<BpmTaskPo> get(@RequestParam(value="id", required=true) String id);
	@RequestMapping("/doNext") APIResult<Map<String, Object>> doNext(@RequestParam(name = "taskId", required = true) String taskId);
	@RequestMapping("/toStart") APIResult<Map<String, Object>> toStart(@RequestParam(name = "taskId", required = true) String taskId);
	@RequestMapping("/getFormData") APIResult<Map<String, Object>> getFormData(@RequestParam(name = "taskId", required = true) String taskId,@RequestParam(name="actionEntry", required = false) String actionEntry);
	/**
	 * The request parameter is taskIds but binds to a single String named taskId, so several ids
	 * would arrive in one string for the implementation to split.
	 */
	@RequestMapping("/toAgreeDialog") APIResult<Map<String, Object>> toAgreeDialog(@RequestParam(name = "taskIds", required = true) String taskId, @RequestParam(name = "actionName", required = true) String actionName);
	/**
	 * Same taskIds-to-taskId binding as toAgreeDialog.
	 */
	@RequestMapping("/toAgree") APIResult<Map<String, Object>> toAgree(@RequestParam(name = "taskIds", required = true) String taskId, @RequestParam(name = "actionName", required = true) String actionName);
	@RequestMapping("/toReject") APIResult<Map<String, Object>> toReject(@RequestParam(name = "taskId", required = true) String taskId);
	@RequestMapping("/toRejectStarter") APIResult<Map<String, Object>> toRejectStarter(@RequestParam(name = "taskId", required = true) String taskId);
	@RequestMapping("/toRejectToPrevious") APIResult<Map<String, Object>> toRejectToPrevious(@RequestParam(name = "taskId", required = true) String taskId);
	@RequestMapping("/toRejectToStart") APIResult<Map<String, Object>> toRejectToStart(@RequestParam(name = "taskId", required = true) String taskId);
	@RequestMapping("/toAddSignTask") APIResult<Map<String, Object>> toAddSignTask(@RequestParam(name = "taskId", required = true) String taskId);
	@RequestMapping("/toEndProcess") APIResult<Map<String, Object>> toEndProcess(@RequestParam(name = "taskId", required = true) String taskId);
	/**
	 * Request parameter taskId binds to the Java name id, and unlike IBpmInstService's flowImage
	 * it is required.
	 */
	@RequestMapping("/flowImage") APIResult<Map<String, Object>> flowImage(@RequestParam(name = "taskId", required = true) String id);
	/**
	 * Only nodeId is required; taskId, instId and bizKey may each be absent, so the implementation
	 * decides which one locates the instance.
	 */
	@RequestMapping("/nodeApproval") APIResult<Map<String, Object>> nodeApproval(@RequestParam(name = "taskId", required = false) String taskId, @RequestParam(name = "instId", required = false) String instId, @RequestParam(name = "bizKey", required = false) String bizKey, @RequestParam(name = "nodeId", required = true) String nodeId);
	/**
	 * instId and nodeId are required; approvalId may be omitted because it carries a defaultValue.
	 */
	@RequestMapping("/nodeExecutor") APIResult<Map<String,Object>> nodeExecutor(@RequestParam(name="instId",required = true) String instId, @RequestParam(name="nodeId",required = true) String nodeId, @RequestParam(name="approvalId",defaultValue = "",required = false) String approvalId);
	@RequestMapping("/queryByUserId") APIResult<APIPageList<BpmTaskPo>> queryByUserId(@RequestBody(required = true) APIRequest request);

}
