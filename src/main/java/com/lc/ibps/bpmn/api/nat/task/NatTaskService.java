/*
 * Reads the variables of an engine task, either all as a map or one by name.
 */
package com.lc.ibps.bpmn.api.nat.task;

import java.util.Map;

public interface NatTaskService {
	Map<String, Object> getVariables(String taskId);
	Object getVariable(String taskId, String name);
}
