/*
 * Queries ended process instances in ibps_bpm_inst_his: by definition and business key, by engine
 * instance id, and those a user took part in. Its static helpers build the key condition and its
 * arguments in step, and BpmInstRepository reuses them for running instances.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;

// ended instances
@Repository
public class BpmInstHisRepository extends JdbcRepository<BpmInstHisPo> {
	public BpmInstHisRepository() { super(BpmInstHisPo.class, "ibps_bpm_inst_his"); }

	public BpmInstHisPo getByDefKeyBizKey(String defKey, String bizKey) { return findOne(byDefKeyBizKey(defKey), args(defKey, bizKey)); }

	public BpmInstHisPo getByBpmnInstId(String bpmnInstId) { return findOne("BPMN_INST_ID_=?", bpmnInstId); }

	// ended instances the user started or handled a task of
	private static final String TOOK_PART = "CREATE_BY_=? OR ID_ IN (SELECT PROC_INST_ID_ FROM ibps_bpm_approval_his WHERE AUDITOR_=? AND STATUS_ NOT IN ('pending','save'))";

	/**
	 * The user id is bound twice, once for CREATE_BY_ and once for the AUDITOR_ placeholder in
	 * TOOK_PART.
	 */
	public List<BpmInstHisPo> queryTookPart(String userId, QueryFilter filter) { return query(TOOK_PART, new Object[] { userId, userId }, filter); }

	public int countTookPart(String userId) { return count(TOOK_PART, new Object[] { userId, userId }, null); }

	// the definition key is optional
	static String byDefKeyBizKey(String defKey) { return StringUtil.isEmpty(defKey) ? "BIZ_KEY_=?" : "PROC_DEF_KEY_=? AND BIZ_KEY_=?"; }

	/**
	 * This must match byDefKeyBizKey: with an empty key there is one argument for BIZ_KEY_,
	 * otherwise two in placeholder order.
	 */
	static Object[] args(String defKey, String bizKey) { return StringUtil.isEmpty(defKey) ? new Object[] { bizKey } : new Object[] { defKey, bizKey }; }
}
