package com.lc.ibps.bpmn.repository;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;

// definitions (id = defId, one row per version, IS_MAIN_='Y' on the listed one) and the users' favourites (by key)
@Repository
public class BpmDefineRepository extends JdbcRepository<BpmDefinePo> {
	private static final String FAVORITE_KEYS = "SELECT DEF_KEY_ FROM ibps_bpm_favorites WHERE USER_ID_=?";
	@Resource
	@Lazy
	private BpmDefineXmlRepository bpmDefineXmlRepository;

	public BpmDefineRepository() { super(BpmDefinePo.class, "ibps_bpm_define"); }

	public BpmDefinePo getByDefId(String defId) { return get(defId); }

	// withXml: also the designer and BPMN XML
	public BpmDefinePo getByDefId(String defId, boolean withXml) {
		BpmDefinePo po = get(defId);
		BpmDefineXmlPo xml = po != null && withXml ? bpmDefineXmlRepository.get(defId) : null;
		if (xml != null) {
			po.setDefXml(xml.getDefXml());
			po.setBpmnXml(xml.getBpmnXml());
		}
		return po;
	}

	// the main version of the key
	public BpmDefinePo getByDefKey(String defKey) { return findOne("DEF_KEY_=? AND IS_MAIN_='Y'", defKey); }

	// true when another definition than defId already uses defKey
	public boolean isDefKeyExists(String defId, String defKey) {
		BpmDefinePo own = StringUtil.isEmpty(defId) ? null : get(defId);
		if (own != null && defKey != null && defKey.equals(own.getDefKey())) {
			return false;
		}
		return !findBy("DEF_KEY_=?", defKey).isEmpty();
	}

	// sets the type of every version of the definitions' keys
	public void updateTypeAll(String typeId, String defId) {
		jdbcTemplate.update("UPDATE ibps_bpm_define SET TYPE_ID_=? WHERE DEF_KEY_ IN (SELECT DEF_KEY_ FROM ibps_bpm_define WHERE ID_=?)", typeId, defId);
	}

	public BpmDefinePo getCallActivity(String parentDefId, String parentNodeId, String version) {
		throw new UnsupportedOperationException("sub-process definition of a call activity (reads the definition model)");
	}

	public List<BpmDefinePo> query(QueryFilter filter, String userId, boolean isSuper) {
		throw new UnsupportedOperationException("definition query with the user's rights");
	}

	public Integer queryCount(QueryFilter filter, String userId, boolean isSuper) {
		throw new UnsupportedOperationException("definition count with the user's rights");
	}

	public void cannotDelete(QueryFilter filter, String userId, boolean isSuper, String[] defIds) {
		throw new UnsupportedOperationException("definition delete rights check");
	}

	public void export(List<String> defIds, String path) {
		throw new UnsupportedOperationException("definition export");
	}

	public List<BpmDefinePo> queryByFavorites(QueryFilter filter, String userId, boolean isSuper) {
		List<BpmDefinePo> list = query("DEF_KEY_ IN (" + FAVORITE_KEYS + ")", new Object[] { userId }, filter);
		list.forEach(po -> po.setFavorites(true));
		return list;
	}

	public void loadFavorites(List<BpmDefinePo> list, String userId) {
		Set<String> keys = new HashSet<>(jdbcTemplate.queryForList(FAVORITE_KEYS, String.class, userId));
		list.forEach(po -> po.setFavorites(keys.contains(po.getDefKey())));
	}

	public void addFavorite(String userId, String defKey) {
		if (jdbcTemplate.queryForList(FAVORITE_KEYS + " AND DEF_KEY_=?", String.class, userId, defKey).isEmpty()) {
			jdbcTemplate.update("INSERT INTO ibps_bpm_favorites (ID_, USER_ID_, DEF_KEY_, SN_, CREATE_TIME_) SELECT ?, ?, ?, COALESCE(MAX(SN_), 0) + 1, ?"
					+ " FROM ibps_bpm_favorites WHERE USER_ID_=?", UniqueIdUtil.getId(), userId, defKey, new Date(), userId);
		}
	}

	public void removeFavorite(String userId, String defKey) {
		jdbcTemplate.update("DELETE FROM ibps_bpm_favorites WHERE USER_ID_=? AND DEF_KEY_=?", userId, defKey);
	}
}
