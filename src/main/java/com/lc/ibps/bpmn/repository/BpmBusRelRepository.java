/*
 * Reads and deletes the rows of ibps_bpm_bus_rel that belong to one process instance, through the
 * inherited finder and jdbcTemplate.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;

@Repository
public class BpmBusRelRepository extends JdbcRepository<BpmBusRelPo> {
	public BpmBusRelRepository() { super(BpmBusRelPo.class, "ibps_bpm_bus_rel"); }

	public List<BpmBusRelPo> getByInst(String procInstId) { return findBy("PROC_INST_ID_=?", procInstId); }

	/**
	 * Removes every row of the instance in one statement; no matching rows is not an error.
	 */
	public void removeByInst(String procInstId) { jdbcTemplate.update("DELETE FROM ibps_bpm_bus_rel WHERE PROC_INST_ID_=?", procInstId); }
}
