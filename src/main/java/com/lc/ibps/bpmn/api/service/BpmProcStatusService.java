/*
 * Gives the flow image styles of a process instance, keyed by string.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import java.util.Map;

public interface BpmProcStatusService {
	Map<String, FlowImageStyle> getProcInstStatus(String instId);
}
