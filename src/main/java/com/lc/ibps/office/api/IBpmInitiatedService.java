/*
 * Spring MVC contract for the endpoints under /office/bpmInitiated, each of whose return values is
 * written straight into the response body. It offers dashboard box lists, counts, paged and
 * unpaged lists of process definitions and instances, favorites, and draft removal.
 */
package com.lc.ibps.office.api;

import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.desktop.entity.Favorites;
import com.lc.ibps.common.desktop.entity.Infobox;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * These type-level annotations apply to every method, so each path below is relative to
 * /office/bpmInitiated and every result is serialized as the body rather than resolved as a view.
 */
@ResponseBody
@RequestMapping("/office/bpmInitiated")
public interface IBpmInitiatedService {

	/**
	 * The four dashboard endpoints take no input and each return a list of Infobox.
	 */
	@RequestMapping("/findDashboard") APIResult<List<Infobox>> findDashboard();
	@RequestMapping("/findDashboardMobile") APIResult<List<Infobox>> findDashboardMobile();
	/**
	 * Endpoints taking an APIRequest require a request body, and a call without one is rejected
	 * before the method runs.
	 */
	@RequestMapping("/processNewCount") APIResult<Integer> processNewCount(@RequestBody(required = true) APIRequest request);
	/**
	 * The paged variants return an APIPageList, while the variants whose names end in 2 take no
	 * body and return a plain List.
	 */
	@RequestMapping("/processNew") APIResult<APIPageList<BpmDefinePo>> processNew(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/processNew2") APIResult<List<BpmDefinePo>> processNew2();
	@RequestMapping("/favorited") APIResult<APIPageList<BpmDefinePo>> favorited(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/favoritedNew") APIResult<List<Favorites>> favoritedNew(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/favoritedNew2") APIResult<List<Favorites>> favoritedNew2();
	@RequestMapping("/myRequestCount") APIResult<Integer> myRequestCount(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/myRequest") APIResult<APIPageList<BpmInstPo>> myRequest(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/myRequest2") APIResult<List<BpmInstPo>> myRequest2();
	@RequestMapping("/myCompleted") APIResult<APIPageList<BpmInstPo>> myCompleted(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/myDraftCount") APIResult<Integer> myDraftCount(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/myDraft") APIResult<APIPageList<BpmInstPo>> myDraft(@RequestBody(required = true) APIRequest request);
	@RequestMapping("/myRevokeCount") APIResult<Integer> myRevokeCount(@RequestBody(required = true) APIRequest request);
	/**
	 * ids is a required request parameter, so a call without it fails with a missing-parameter
	 * error; repeated ids parameters or one comma-separated value both bind to the array.
	 */
	@RequestMapping("/removeDraft") APIResult<Void> removeDraft(@RequestParam(name = "ids", required = true) String[] ids);
	@RequestMapping("/findDashboardBpmn") APIResult<List<Infobox>> findDashboardBpmn();
	@RequestMapping("/findDashboardPending") APIResult<List<Infobox>> findDashboardPending();

}
