/*
 * Looks up a task by id and lists the users of a task as string maps.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import java.util.List;
import java.util.Map;

public interface BpmTaskService {
	IBpmTask getByTaskId(String taskId);
	List<Map<String, String>> getUserByTask(String taskId);
}
