/*
 * Ends the processes of the given tasks, with a message type, a reason and a user.
 */
package com.lc.ibps.bpmn.api.service;

public interface BpmTaskManagerService {
	void endProcessByTaskIds(String taskIds, String messageType, String reason, String userId);
}
