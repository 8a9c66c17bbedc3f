/*
 * Reads tasks and the candidates assigned to them through two repositories, and a task's engine
 * variables through the Activiti TaskService. The methods keep no state between calls, so they may
 * be called in any order.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.activiti.engine.TaskService;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.nat.task.NatTaskService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** Open tasks and their candidates; the engine variables of a task. */
@Service
public class BpmTaskServiceImpl implements BpmTaskService, NatTaskService {
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Resource
	@Lazy
	private TaskService taskService;

	@Override
	public IBpmTask getByTaskId(String taskId) { return bpmTaskRepository.get(taskId); }

	// candidates: {id, type: user|party, partyType}
	@Override
	public List<Map<String, String>> getUserByTask(String taskId) {
		// A user type keeps type user and any other type becomes party, with partyType holding the
		// original type; Map.of throws NullPointerException if an executor or type is null.
		return bpmTaskAssignRepository.getByTask(taskId).stream().map(a -> Map.of("id", a.getExecutor(),
				"type", BpmIdentity.TYPE_USER.equals(a.getType()) ? BpmIdentity.TYPE_USER : "party", "partyType", a.getType())).collect(Collectors.toList());
	}

	/**
	 * Reads through the engine, so an unknown task id fails there rather than returning an empty
	 * map.
	 */
	@Override
	public Map<String, Object> getVariables(String taskId) { return taskService.getVariables(taskId); }

	@Override
	public Object getVariable(String taskId, String name) { return taskService.getVariable(taskId, name); }
}
