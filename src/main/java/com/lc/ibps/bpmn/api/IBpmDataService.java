/*
 * HTTP endpoints under /bpm/data that clear process data by instance id, definition key, business
 * key or all at once, each answering with an empty APIResult.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;

@ResponseBody
@RequestMapping("/bpm/data")
public interface IBpmDataService {

	@RequestMapping("/clearDataByInstId") APIResult<Void> clearDataByInstId(@RequestParam(name = "instId", required = true) String instId);
	@RequestMapping("/clearDataByDefKey") APIResult<Void> clearDataByDefKey(@RequestParam(name = "defKey", required = false) String defKey);
	/**
	 * The request parameter is named bizKey; like defKey above, it is not required and arrives as
	 * null when absent.
	 */
	@RequestMapping("/clearDataByBizId") APIResult<Void> clearDataByBizId(@RequestParam(name = "bizKey", required = false) String bizKey);
	@RequestMapping("/clearAll") APIResult<Void> clearAll();

}
