package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;

// XML and settings of a definition, id = defId
@Repository
public class BpmDefineXmlRepository extends JdbcRepository<BpmDefineXmlPo> {
	public BpmDefineXmlRepository() { super(BpmDefineXmlPo.class, "ibps_bpm_define_xml"); }

	// print templates are referenced by id inside the settings JSON
	public Boolean checkPrintTempalteUsed(String[] ids) {
		for (String id : ids) {
			Integer n = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ibps_bpm_define_xml WHERE DEF_SETTING_ LIKE ?", Integer.class, "%\"" + id + "\"%");
			if (n != null && n > 0) {
				return true;
			}
		}
		return false;
	}
}
