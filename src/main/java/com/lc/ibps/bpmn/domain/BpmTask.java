/*
 * Manages the platform's task rows together with their candidate rows: saving, deleting, handing a
 * task to a caller for an action, locking it to the current user, and replacing its candidates.
 * getForAction gates an action on three checks: the task exists, it is not suspended, and no other
 * user holds its lock. lock and unlock write the lock user that this gate reads.
 */
package com.lc.ibps.bpmn.domain;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

@Service
public class BpmTask {
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;

	public void save(BpmTaskPo po) {
		// An empty id, or an id with no stored row, means insert; otherwise the stored row is
		// overwritten.
		if (StringUtil.isEmpty(po.getId()) || bpmTaskRepository.get(po.getId()) == null) {
			bpmTaskRepository.create(po);
		} else {
			bpmTaskRepository.update(po);
		}
	}

	// the tasks with their candidates
	public void deleteByIds(String[] ids) {
		for (String id : ids) {
			// Candidate rows are removed per task before the task rows themselves.
			bpmTaskAssignRepository.removeByTask(id);
		}
		bpmTaskRepository.removeByIds(ids);
	}

	/**
	 * The task to act on, read for update (a second request for it waits, then finds it gone); refused when it does not
	 * exist, is suspended or is locked by another user than userId.
	 */
	public BpmTaskPo getForAction(String taskId, String userId) {
		BpmTaskPo task;
		bpmTaskRepository.setForUpdate();
		try {
			task = bpmTaskRepository.get(taskId);
		} finally {
			// The for-update flag is cleared in finally so it does not carry into later reads,
			// even when the read throws.
			bpmTaskRepository.removeForUpdate();
		}
		if (task == null) {
			throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", taskId));
		}
		// Calling equals on the constant lets a null suspend state pass.
		if (Integer.valueOf(2).equals(task.getSuspendState())) {
			throw new SuspendException(StateEnum.ERROR_BPMN_SUSPEND_TASK.getText());
		}
		// An empty lock user means the task is unlocked, and the user who holds the lock passes.
		if (StringUtil.isNotEmpty(task.getLockUser()) && !task.getLockUser().equals(userId)) {
			throw new LockedTaskException(StateEnum.ERROR_BPMN_LOCKED_TASK.getText());
		}
		return task;
	}

	public void lock(BpmTaskPo po) {
		po.setLockUser(ContextUtil.getCurrentUserId());
		bpmTaskRepository.update(po);
	}

	public void unlock(BpmTaskPo po) {
		po.setLockUser(null);
		bpmTaskRepository.update(po);
	}

	// the users become the only candidates of each task (its assignee when one)
	public void assignee(String[] taskIds, String[] userIds) {
		for (String taskId : taskIds) {
			BpmTaskPo po = bpmTaskRepository.get(taskId);
			if (po == null) {
				throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", taskId));
			}
			// Each task's old candidates are dropped before the new ones are written, so the list
			// is replaced rather than merged.
			bpmTaskAssignRepository.removeByTask(taskId);
			for (String userId : userIds) {
				BpmTaskAssignPo assign = new BpmTaskAssignPo();
				assign.setTaskId(taskId);
				assign.setProcInstId(po.getProcInstId());
				assign.setType(BpmIdentity.TYPE_USER);
				assign.setExecutor(userId);
				bpmTaskAssignRepository.create(assign);
			}
			// A single user becomes the assignee. With two users, for example, the assignee is
			// cleared and both stay candidates. An empty array leaves the task with no candidates
			// and no assignee.
			po.setAssigneeId(userIds.length == 1 ? userIds[0] : null);
			bpmTaskRepository.update(po);
		}
	}
}
