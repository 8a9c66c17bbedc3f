package com.lc.ibps.bpmn.domain;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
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
		if (StringUtil.isEmpty(po.getId()) || bpmTaskRepository.get(po.getId()) == null) {
			bpmTaskRepository.create(po);
		} else {
			bpmTaskRepository.update(po);
		}
	}

	// the tasks with their candidates
	public void deleteByIds(String[] ids) {
		for (String id : ids) {
			bpmTaskAssignRepository.removeByTask(id);
		}
		bpmTaskRepository.removeByIds(ids);
	}

	public void lock(BpmTaskPo po) {
		po.setLockUser(ContextUtil.getCurrentUserId());
		bpmTaskRepository.update(po);
	}

	public void unlock(BpmTaskPo po) {
		po.setLockUser(null);
		bpmTaskRepository.update(po);
	}

	public void assignee(String[] taskIds, String[] userIds) {
		throw new UnsupportedOperationException("task assignee (engine task and candidates)");
	}
}
