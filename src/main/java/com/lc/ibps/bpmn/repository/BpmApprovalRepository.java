package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;

// approvals of running and ended instances together, in the order they were created (read only; the listener writes them)
@Repository
public class BpmApprovalRepository extends JdbcRepository<BpmApprovalPo> {
	/**
	 * ID_ breaks ties between rows with equal CREATE_TIME_, so repeated reads list them in the
	 * same order.
	 */
	private static final String ORDER = " ORDER BY CREATE_TIME_, ID_";

	/**
	 * UNION ALL needs both tables to have the same columns in the same order.
	 */
	public BpmApprovalRepository() { super(BpmApprovalPo.class, "(SELECT * FROM ibps_bpm_approval UNION ALL SELECT * FROM ibps_bpm_approval_his) a"); }

	public List<BpmApprovalPo> findByInst(String instId) { return findBy("PROC_INST_ID_=?" + ORDER, instId); }

	public List<BpmApprovalPo> findByInstNode(String instId, String nodeId) { return findBy("PROC_INST_ID_=? AND NODE_ID_=?" + ORDER, instId, nodeId); }

	public List<BpmApprovalPo> findByBatch(String batch) { return findBy("BATCH_=?" + ORDER, batch); }
}
