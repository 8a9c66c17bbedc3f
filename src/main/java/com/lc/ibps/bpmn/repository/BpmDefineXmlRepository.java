package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.service.impl.BpmDefineReaderImpl;

// XML and settings of a definition, id = defId
@Repository
public class BpmDefineXmlRepository extends JdbcRepository<BpmDefineXmlPo> {
	public BpmDefineXmlRepository() { super(BpmDefineXmlPo.class, "ibps_bpm_define_xml"); }

	// true when the printTemplates of a stored settings document name one of the ids
	public Boolean checkPrintTempalteUsed(String[] ids) {
		for (String id : ids) {
			// The LIKE only narrows the rows, because the quoted id could appear anywhere in the
			// settings. The printTemplates check below decides.
			for (String setting : jdbcTemplate.queryForList("SELECT DEF_SETTING_ FROM ibps_bpm_define_xml WHERE DEF_SETTING_ LIKE ?", String.class, "%\"" + id + "\"%")) {
				for (JsonNode template : BpmDefineReaderImpl.settings(setting).path("printTemplates")) {
					if (id.equals(template.asText())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
