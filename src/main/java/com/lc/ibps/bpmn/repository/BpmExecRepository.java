package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;

@Repository
public class BpmExecRepository extends JdbcRepository<BpmExecPo> {
	public BpmExecRepository() { super(BpmExecPo.class, "ibps_bpm_exec"); }

	public BpmExecPo getByTaskId(String taskId) { return findOne("TASK_ID_=?", taskId); }

	// the step of the engine instance that ended last (the one a new task follows)
	public BpmExecPo getLastEnded(String bpmnInstId) {
		// ID_ breaks ties between steps that ended at the same time.
		return findOne("BPMN_INST_ID_=? AND END_TIME_ IS NOT NULL ORDER BY END_TIME_ DESC, ID_ DESC", bpmnInstId);
	}

	// links a new step to the steps it follows (ibps_bpm_exec_seq): the ended steps of its engine instance no ended step follows yet,
	// i.e. the last ended one, after a join the last ended one of each joined branch
	public void link(BpmExecPo exec) {
		// A step counts as followed only once a step it links to has ended. Each ended branch
		// before a join is therefore linked. With no ended step, nothing is linked.
		for (BpmExecPo e : findBy("BPMN_INST_ID_=? AND END_TIME_ IS NOT NULL AND NOT EXISTS (SELECT 1 FROM ibps_bpm_exec_seq s JOIN ibps_bpm_exec t"
				+ " ON t.ID_=s.TARGET_EXEC_ID_ WHERE s.SRC_EXEC_ID_=ibps_bpm_exec.ID_ AND t.END_TIME_ IS NOT NULL)", exec.getBpmnInstId())) {
			// The link takes the creation time of the new step.
			jdbcTemplate.update("INSERT INTO ibps_bpm_exec_seq (ID_, SRC_EXEC_ID_, TARGET_EXEC_ID_, CREATE_TIME_) VALUES (?,?,?,?)", UniqueIdUtil.getId(), e.getId(),
					exec.getId(), exec.getCreateTime());
		}
	}

	// the steps the given one followed (over every link), nearest first: by links, then the last ended first
	public List<BpmExecPo> findBefore(BpmExecPo exec) {
		List<BpmExecPo> steps = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		// Breadth first: i = -1 reads the given step's sources, then each found step's sources in
		// turn. The loop ends when i catches up with the list. seen stops repeats and cycles. A
		// null step gives an empty list.
		for (int i = -1; exec != null && i < steps.size(); i++) {
			for (BpmExecPo e : findBy("ID_ IN (SELECT SRC_EXEC_ID_ FROM ibps_bpm_exec_seq WHERE TARGET_EXEC_ID_=?) ORDER BY END_TIME_ DESC, ID_ DESC",
					(i < 0 ? exec : steps.get(i)).getId())) {
				if (seen.add(e.getId())) {
					steps.add(e);
				}
			}
		}
		return steps;
	}

	public void removeByInst(String procInstId) { jdbcTemplate.update("DELETE FROM ibps_bpm_exec WHERE PROC_INST_ID_=?", procInstId); }
}
