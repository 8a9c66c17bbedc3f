/*
 * Read side of the /bpm/guide prefix: /get requires a defId request parameter, which Spring
 * rejects when absent, and answers with a BpmGuidePo inside APIResult.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;

@ResponseBody
@RequestMapping("/bpm/guide")
public interface IBpmGuideService {

	@RequestMapping("/get") APIResult<BpmGuidePo> get(@RequestParam(name = "defId", required = true) String defId);

}
