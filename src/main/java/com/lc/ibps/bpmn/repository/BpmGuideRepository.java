/*
 * Reads and removes the guide row of a process definition in ibps_bpm_guide, looking it up by
 * DEF_ID_ rather than by its own id.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;

@Repository
public class BpmGuideRepository extends JdbcRepository<BpmGuidePo> {
	public BpmGuideRepository() { super(BpmGuidePo.class, "ibps_bpm_guide"); }

	// one guide per definition
	public BpmGuidePo getByDefId(String defId) { return findOne("DEF_ID_=?", defId); }

	/**
	 * Removes every guide row of the definition, if there are several.
	 */
	public void removeByDefId(String defId) { jdbcTemplate.update("DELETE FROM ibps_bpm_guide WHERE DEF_ID_=?", defId); }
}
