/*
 * Spring MVC contract for writing a process guide: any HTTP method on /bpm/guide/save binds a
 * required request body to BpmGuidePo and returns an empty APIResult.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@ResponseBody
@RequestMapping("/bpm/guide")
public interface IBpmGuideMgrService {

	@RequestMapping("/save") APIResult<Void> save(@RequestBody(required = true) BpmGuidePo bpmGuidePo);

}
