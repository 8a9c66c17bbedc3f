/*
 * Spring MVC contract for acting on tasks under /bpm/task: saving and removing tasks, completing
 * them singly or in batch, adding signers, ending, reassigning, locking, suspending and
 * recovering, and the approval actions. Every method returns APIResult<Void>, so no payload comes
 * back. Each approval action and each complete call has a twin ending in Async with the same
 * argument type, so switching is a change of path only. IBpmTaskService shares this prefix, so a
 * new path must also differ from its paths.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
import com.lc.ibps.bpmn.vo.EndProcessVo;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;

@ResponseBody
@RequestMapping("/bpm/task")
public interface IBpmTaskMgrService {

	/**
	 * Two Java methods are named save: this one maps /save with a BpmTaskPo, and the other maps
	 * /saveAction with a BpmActionSaveVo, so clients choose by path.
	 */
	@RequestMapping("/save") APIResult<Void> save(@RequestBody(required=true) BpmTaskPo bpmTaskPo);
	/**
	 * ids accepts repeated parameters or one comma-separated value, which Spring splits into the
	 * array.
	 */
	@RequestMapping("/remove") APIResult<Void> remove(@RequestParam(name="ids", required=true) String[] ids);
	/**
	 * Complete calls take a generic APIRequest, unlike the approval actions further on, which each
	 * take a dedicated body type.
	 */
	@RequestMapping("/completeBatch") APIResult<Void> completeBatch(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/completeBatchAsync") APIResult<Void> completeBatchAsync(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/complete") APIResult<Void> complete(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/completeAsync") APIResult<Void> completeAsync(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/doAddSignTask") APIResult<Void> doAddSignTask(@RequestBody(required=true) DoAddSignTaskVo doAddSignTaskVo);
	/**
	 * Only taskId is required; messageType and endReason arrive null when omitted. The overload on
	 * /doEndProcessVo takes an EndProcessVo body instead.
	 */
	@RequestMapping("/doEndProcess") APIResult<Void> doEndProcess(@RequestParam(name = "taskId", required = true) String taskId, @RequestParam(name = "messageType",required = false) String messageType, @RequestParam(name = "endReason",required = false) String endReason);
	@RequestMapping("/doEndProcessVo") APIResult<Void> doEndProcess(@RequestBody(required = true) EndProcessVo endProcessVo);
	/**
	 * Request parameters taskId and userId bind to the arrays taskIdArr and userIdArr, each split
	 * by Spring from repeats or commas; how the two arrays pair up is not set here.
	 */
	@RequestMapping("/assignee") APIResult<Void> assignee(@RequestParam(name = "taskId", required = true) String[] taskIdArr, @RequestParam(name = "userId", required = true) String[] userIdArr);
	@RequestMapping("/lock") APIResult<Void> lock(@RequestParam(name = "taskId", required = true) String taskId);
	@RequestMapping("/unlock") APIResult<Void> unlock(@RequestParam(name = "taskId", required = true) String taskId);
	/**
	 * Suspend and recover act on one taskId here; the batch versions take taskIds as a single
	 * unsplit String, unlike the String[] parameters elsewhere, so splitting falls to the
	 * implementation.
	 */
	@RequestMapping("/suspendProcess") APIResult<Void> suspendProcess(@RequestParam(name = "taskId", required = true) String taskId);
	@RequestMapping("/recoverProcess") APIResult<Void> recoverProcess(@RequestParam(name = "taskId", required = true) String taskId);
	@RequestMapping("/batchSuspendProcess") APIResult<Void> batchSuspendProcess(@RequestParam(name = "taskIds", required = true) String taskIds);
	@RequestMapping("/batchRecoverProcess") APIResult<Void> batchRecoverProcess(@RequestParam(name = "taskIds", required = true) String taskIds);
	/**
	 * Takes a BpmTaskAgreeDataVo, not the BpmActionAgreeVo of agree, and has no Async twin.
	 */
	@RequestMapping("/agreeData") APIResult<Void> agreeData(@RequestBody(required = true) BpmTaskAgreeDataVo bpmActionAgreeDataVo);
	/**
	 * Batch and single agree use different bodies, BpmActionAgreeBatchVo and BpmActionAgreeVo, so
	 * one payload cannot serve both paths.
	 */
	@RequestMapping("/agreeBatch") APIResult<Void> agreeBatch(@RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo);
	@RequestMapping("/agreeBatchAsync") APIResult<Void> agreeBatchAsync(@RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo);
	@RequestMapping("/agree") APIResult<Void> agree(@RequestBody(required = true) BpmActionAgreeVo agreeVo);
	@RequestMapping("/agreeAsync") APIResult<Void> agreeAsync(@RequestBody(required = true) BpmActionAgreeVo agreeVo);
	/**
	 * Second save overload, on /saveAction; its Async twin is named saveAsync, not
	 * saveActionAsync.
	 */
	@RequestMapping("/saveAction") APIResult<Void> save(@RequestBody(required = true) BpmActionSaveVo saveVo);
	@RequestMapping("/saveAsync") APIResult<Void> saveAsync(@RequestBody(required = true) BpmActionSaveVo saveVo);
	@RequestMapping("/revoke") APIResult<Void> revoke(@RequestBody(required = true) BpmActionRevokeVo revokeVo);
	@RequestMapping("/revokeAsync") APIResult<Void> revokeAsync(@RequestBody(required = true) BpmActionRevokeVo revokeVo);
	@RequestMapping("/oppose") APIResult<Void> oppose(@RequestBody(required = true) BpmActionOpposeVo opposeVo);
	@RequestMapping("/opposeAsync") APIResult<Void> opposeAsync(@RequestBody(required = true) BpmActionOpposeVo opposeVo);
	@RequestMapping("/opposeBatch") APIResult<Void> opposeBatch(@RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo);
	@RequestMapping("/opposeBatchAsync") APIResult<Void> opposeBatchAsync(@RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo);
	@RequestMapping("/abandon") APIResult<Void> abandon(@RequestBody(required = true) BpmActionAbandonVo abandonVo);
	@RequestMapping("/abandonAsync") APIResult<Void> abandonAsync(@RequestBody(required = true) BpmActionAbandonVo abandonVo);
	@RequestMapping("/trigger") APIResult<Void> trigger(@RequestBody(required = true) BpmActionTriggerVo triggerVo);
	@RequestMapping("/triggerAsync") APIResult<Void> triggerAsync(@RequestBody(required = true) BpmActionTriggerVo triggerVo);
	/**
	 * The three rejects differ in body type: BpmActionRejectVo here, BpmActionRejectStarterVo for
	 * rejectToStarter and BpmActionRejectPreviousVo for rejectToPrevious.
	 */
	@RequestMapping("/reject") APIResult<Void> reject(@RequestBody(required = true) BpmActionRejectVo rejectVo);
	@RequestMapping("/rejectAsync") APIResult<Void> rejectAsync(@RequestBody(required = true) BpmActionRejectVo rejectVo);
	@RequestMapping("/rejectToStarter") APIResult<Void> rejectToStarter(@RequestBody(required = true) BpmActionRejectStarterVo rejectStarterVo);
	@RequestMapping("/rejectToStarterAsync") APIResult<Void> rejectToStarterAsync(@RequestBody(required = true) BpmActionRejectStarterVo rejectStarterVo);
	@RequestMapping("/rejectToPrevious") APIResult<Void> rejectToPrevious(@RequestBody(required=true) BpmActionRejectPreviousVo rejectPreviousVo);
	@RequestMapping("/rejectToPreviousAsync") APIResult<Void> rejectToPreviousAsync(@RequestBody(required=true) BpmActionRejectPreviousVo rejectPreviousVo);

}
