package com.lc.ibps.bpmn.repository;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

// running instances and drafts; ended ones are in BpmInstHisRepository
@Repository
public class BpmInstRepository extends JdbcRepository<BpmInstPo> {
	private static final String SKIP_INTERNAL = "bpmInst.skipInternal";
	private static final String MINE = "CREATE_BY_=? AND STATUS_<>?", MY_DRAFTS = "CREATE_BY_=? AND STATUS_=?";
	@Resource
	@Lazy
	private BpmInstHisRepository bpmInstHisRepository;

	public BpmInstRepository() { super(BpmInstPo.class, "ibps_bpm_inst"); }

	public BpmInstPo getHistoryById(String id) { return bpmInstHisRepository.get(id); }

	public IBpmProcInst getInfoByBizKey(String bizKey) { return findOne("BIZ_KEY_=?", bizKey); }

	// running first, then ended
	public IBpmProcInst getByDefKeyBizKey(String defKey, String bizKey) {
		BpmInstPo po = findOne(BpmInstHisRepository.byDefKeyBizKey(defKey), BpmInstHisRepository.args(defKey, bizKey));
		return po != null ? po : bpmInstHisRepository.getByDefKeyBizKey(defKey, bizKey);
	}

	// the outermost parent of a sub-process instance
	public IBpmProcInst getTopBpmProcInst(IBpmProcInst inst) {
		BpmInstPo top = inst == null ? null : get(inst.getId());
		if (top == null) {
			return inst;
		}
		BpmInstPo parent;
		while (StringUtil.isNotEmpty(top.getParentInstId()) && (parent = get(top.getParentInstId())) != null) {
			top = parent;
		}
		return top;
	}

	// the user's started instances (no drafts)
	public List<BpmInstPo> queryRequest(String userId, QueryFilter filter) { return query(MINE, mine(userId), filter); }

	public Integer queryRequestCount(String userId, QueryFilter filter) { return count(MINE, mine(userId), filter); }

	public List<BpmInstPo> queryDrafts(String userId, QueryFilter filter) { return query(MY_DRAFTS, mine(userId), filter); }

	public Integer queryDraftsCount(String userId, QueryFilter filter) { return count(MY_DRAFTS, mine(userId), filter); }

	// the user's started instances that ended
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<BpmInstPo> queryCompleted(String userId, QueryFilter filter) { return (List) bpmInstHisRepository.queryByCreator(userId, filter); }

	private static Object[] mine(String userId) { return new Object[] { userId, ProcInstStatus.STATUS_DRAFT.getKey() }; }

	public List<BpmInstPo> query(QueryFilter filter, String userId, boolean isSuper) {
		throw new UnsupportedOperationException("instance query with the user's rights");
	}

	public Map<String, Object> cannotDelete2(QueryFilter filter, String userId, String[] ids) {
		throw new UnsupportedOperationException("instance delete rights check");
	}

	public List<BpmInstPo> queryRevokeIncludeSign(String userId, QueryFilter filter) {
		throw new UnsupportedOperationException("instances the user may revoke (sign tasks included)");
	}

	public void setSkipInternal() { setFlag(SKIP_INTERNAL); }

	public void removeSkipInternal() { removeFlag(SKIP_INTERNAL); }
}
