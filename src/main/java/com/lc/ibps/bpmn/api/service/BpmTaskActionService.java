/*
 * Finishes one task or several tasks from a finish command, either synchronously or
 * asynchronously.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

public interface BpmTaskActionService {
	void finishTask(IbpsTaskFinishCmd cmd);
	void finishTaskAsync(IbpsTaskFinishCmd cmd);
	void finishTasks(IbpsTaskFinishCmd cmd);
	void finishTasksAsync(IbpsTaskFinishCmd cmd);
}
