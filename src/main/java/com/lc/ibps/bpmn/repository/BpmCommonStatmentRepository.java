/*
 * Looks up a user's default common statement for one action in ibps_bpm_common_statment.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;

@Repository
public class BpmCommonStatmentRepository extends JdbcRepository<BpmCommonStatmentPo> {
	public BpmCommonStatmentRepository() { super(BpmCommonStatmentPo.class, "ibps_bpm_common_statment"); }

	public BpmCommonStatmentPo getDefault(String action, String userId) {
		// The row is matched by its creator and by the literal flag 'Y', through findOne.
		return findOne("ACTION_=? AND CREATE_BY_=? AND IS_DEFAULT_='Y'", action, userId);
	}
}
