/*
 * Reads and deletes rows of the ibps_bpm_triger_flow table by definition id and node id, on top of
 * the JdbcRepository base.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;

@Repository
public class BpmTrigerFlowRepository extends JdbcRepository<BpmTrigerFlowPo> {
	public BpmTrigerFlowRepository() { super(BpmTrigerFlowPo.class, "ibps_bpm_triger_flow"); }

	/**
	 * A row is returned only when both ids match; defId and nodeId fill the placeholders in that
	 * order.
	 */
	public List<BpmTrigerFlowPo> findByDefIdAndNodeId(String defId, String nodeId) { return findBy("DEF_ID_=? AND NODE_ID_=?", defId, nodeId); }

	/**
	 * Removes every row of the definition in one statement; when no row matches, nothing changes
	 * and no error is raised.
	 */
	public void removeByDefId(String defId) { jdbcTemplate.update("DELETE FROM ibps_bpm_triger_flow WHERE DEF_ID_=?", defId); }
}
