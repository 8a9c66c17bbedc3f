/*
 * Stores process definitions in ibps_bpm_define and works with the tables around them: their XML
 * through BpmDefineXmlRepository, rights rows in ibps_bpm_define_rights, and each user's ordered
 * favourites in ibps_bpm_favorites. rights builds one SQL condition and appends its values to the
 * caller's argument list, and query, queryCount and queryByFavorites pass those arguments on. The
 * order in which arguments are added must therefore follow the placeholders. export writes one XML
 * file per definition, and readExport reads such a file back into a field map; both go through a
 * parser factory that refuses DOCTYPE declarations. Favourites are kept by key, not by defId, and
 * ordered by SN_.
 */
package com.lc.ibps.bpmn.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.FlowElement;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.utils.PageUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.service.impl.BpmDefineReaderImpl;
import com.lc.ibps.bpmn.utils.PartyUtil;

// definitions (id = defId, one row per version, IS_MAIN_='Y' on the listed one), their rights and the users' favourites (by key)
@Repository
public class BpmDefineRepository extends JdbcRepository<BpmDefinePo> {
	/**
	 * This is the base query for a user's favourite keys; other methods append ORDER BY or an AND
	 * clause to it, and the user id always binds first.
	 */
	private static final String FAVORITE_KEYS = "SELECT DEF_KEY_ FROM ibps_bpm_favorites WHERE USER_ID_=?";
	/**
	 * These are the element names of an export file, in the same order as the values array built
	 * in export; the two must stay aligned index by index.
	 */
	private static final String[] EXPORT_FIELDS = { "defKey", "name", "desc", "typeId", "status", "testStatus", "defXml", "bpmnXml", "setting" };
	@Resource
	@Lazy
	private BpmDefineXmlRepository bpmDefineXmlRepository;

	public BpmDefineRepository() { super(BpmDefinePo.class, "ibps_bpm_define"); }

	public BpmDefinePo getByDefId(String defId) { return get(defId); }

	// withXml: also the designer and BPMN XML ("" when missing)
	public BpmDefinePo getByDefId(String defId, boolean withXml) {
		BpmDefinePo po = get(defId);
		// A missing row returns null before the XML table is read.
		if (po != null && withXml) {
			BpmDefineXmlPo xml = bpmDefineXmlRepository.get(defId);
			// Both XML fields end up non-null: a missing XML row or a null column becomes an empty
			// string.
			po.setDefXml(xml == null || xml.getDefXml() == null ? "" : xml.getDefXml());
			po.setBpmnXml(xml == null || xml.getBpmnXml() == null ? "" : xml.getBpmnXml());
		}
		return po;
	}

	// the main version of the key
	public BpmDefinePo getByDefKey(String defKey) { return findOne("DEF_KEY_=? AND IS_MAIN_='Y'", defKey); }

	/**
	 * Returns every version of the key, main or not; no ORDER BY is given here.
	 */
	public List<BpmDefinePo> findByDefKey(String defKey) { return findBy("DEF_KEY_=?", defKey); }

	// the deployed definition whose engine process definition this is
	public BpmDefinePo getByBpmnDefId(String bpmnDefId) { return findOne("BPMN_DEF_ID_=?", bpmnDefId); }

	// true when another definition than defId already uses defKey
	public boolean isDefKeyExists(String defId, String defKey) {
		// This is the stored key of the definition being edited; when defKey equals it, the
		// definition is keeping its own key, which is no clash.
		BpmDefinePo own = StringUtil.isEmpty(defId) ? null : get(defId);
		if (own != null && defKey != null && defKey.equals(own.getDefKey())) {
			return false;
		}
		// Otherwise any row with the key counts, including other versions of the same definition.
		// For example, a new definition (empty defId) given a key that is already used returns
		// true.
		return !findByDefKey(defKey).isEmpty();
	}

	// sets the type of every version of the definitions' keys
	public void updateTypeAll(String typeId, String defId) {
		// The subquery finds the key of defId, so every version that shares that key moves to the
		// new type, not just the one row.
		jdbcTemplate.update("UPDATE ibps_bpm_define SET TYPE_ID_=? WHERE DEF_KEY_ IN (SELECT DEF_KEY_ FROM ibps_bpm_define WHERE ID_=?)", typeId, defId);
	}

	// the definition a call activity of the parent calls: its main version, or the given version
	public BpmDefinePo getCallActivity(String parentDefId, String parentNodeId, String version) {
		BpmDefinePo parent = getByDefId(parentDefId, true);
		// The BPMN XML is parsed when present, else the designer XML; a missing parent, empty XML
		// or a node that is not a call activity all give null.
		String xml = parent == null ? null : StringUtil.isNotEmpty(parent.getBpmnXml()) ? parent.getBpmnXml() : parent.getDefXml();
		FlowElement e = StringUtil.isEmpty(xml) ? null : BpmDefineReaderImpl.parse(xml).getFlowElement(parentNodeId);
		if (!(e instanceof CallActivity)) {
			return null;
		}
		String key = ((CallActivity) e).getCalledElement();
		// version goes through Integer.valueOf, so a non-numeric value throws
		// NumberFormatException. An empty version falls back to the main version of the called
		// key.
		return StringUtil.isEmpty(version) ? getByDefKey(key) : findOne("DEF_KEY_=? AND VERSION_=?", key, Integer.valueOf(version));
	}

	public List<BpmDefinePo> query(QueryFilter filter, String userId, boolean isSuper) {
		// rights fills args, and both are handed on together so that placeholders and values line
		// up.
		List<Object> args = new ArrayList<>();
		return query(rights(userId, isSuper, args), args.toArray(), filter);
	}

	public Integer queryCount(QueryFilter filter, String userId, boolean isSuper) {
		List<Object> args = new ArrayList<>();
		return count(rights(userId, isSuper, args), args.toArray(), filter);
	}

	// the definitions a user may see and start: no rights rows, or a row for everyone, the user or a party of the user
	private String rights(String userId, boolean isSuper, List<Object> args) {
		if (isSuper) {
			// A null condition means the query applies no rights filter at all.
			return null;
		}
		List<String> parties = PartyUtil.getPartyIds(userId);
		// The order matters: userId binds the user placeholder, then the party ids bind the IN
		// list.
		args.add(userId);
		args.addAll(parties);
		String rights = "SELECT 1 FROM ibps_bpm_define_rights r WHERE r.DEF_ID_=ibps_bpm_define.ID_";
		// The correlated subquery appears twice, and only the second copy carries placeholders.
		// Rows that are not user rows match when their entity is one of the user's parties; with
		// two parties, for example, the list is IN (?,?). With no parties that branch is left out,
		// so no empty IN list is built.
		return "NOT EXISTS (" + rights + ") OR EXISTS (" + rights + " AND (r.TYPE_='everyone' OR r.TYPE_='user' AND r.ENTITY_ID_=?"
				+ (parties.isEmpty() ? "" : " OR r.TYPE_<>'user' AND r.ENTITY_ID_ IN (" + String.join(",", Collections.nCopies(parties.size(), "?")) + ")") + "))";
	}

	// attributes.rights of the settings: [{type: everyone|user|org|role|position|group, id: comma list}]
	public void saveRights(String defId, JsonNode rights) {
		// Rights are replaced rather than merged. An empty array therefore leaves no rows, which
		// rights() treats as visible to everyone.
		removeRights(defId);
		for (JsonNode r : rights) {
			String type = r.path("type").asText();
			// An everyone entry is stored once with a null ENTITY_ID_, and its ids are ignored.
			// Other types split their comma list into one row per id.
			for (String id : "everyone".equals(type) ? new String[] { null } : r.path("id").asText().split(",")) {
				// Entries without a type are skipped, as are blank ids such as the middle one in
				// 'a,,b'; ids are trimmed before the insert.
				if (StringUtil.isNotEmpty(type) && (id == null || StringUtil.isNotBlank(id))) {
					jdbcTemplate.update("INSERT INTO ibps_bpm_define_rights (DEF_ID_, TYPE_, ENTITY_ID_) VALUES (?,?,?)", defId, type, id == null ? null : id.trim());
				}
			}
		}
	}

	public void removeRights(String defId) {
		jdbcTemplate.update("DELETE FROM ibps_bpm_define_rights WHERE DEF_ID_=?", defId);
	}

	// refuses the whole removal when one definition may not go: a user who is not super may only remove the
	// definitions they created, and no definition with instances (running or drafts) goes
	public void cannotDelete(QueryFilter filter, String userId, boolean isSuper, String[] defIds) {
		// Every id is checked before anything is deleted, and the first failing one throws and
		// ends the loop.
		for (String defId : defIds) {
			BpmDefinePo po = get(defId);
			// Unknown ids are skipped, not refused.
			if (po == null) {
				continue;
			}
			if (!isSuper && !Objects.equals(userId, po.getCreateBy())) {
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "没有删除流程定义【" + po.getName() + "】的权限：只有创建人和超级管理员可以删除");
			}
			// The count covers the whole key, not just this defId, so an instance in ibps_bpm_inst
			// under any version blocks every version.
			if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ibps_bpm_inst WHERE PROC_DEF_KEY_=?", Integer.class, po.getDefKey()) > 0) {
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义【" + po.getName() + "】还有未结束的实例，不能删除");
			}
		}
	}

	// one XML file <defKey>.xml per definition, holding its fields, XML and settings
	public void export(List<String> defIds, String path) {
		// Creates the target directory and any missing parents.
		new File(path).mkdirs();
		for (String defId : defIds) {
			BpmDefinePo po = getByDefId(defId, true);
			if (po == null) {
				continue;
			}
			// The XML row is read again to get defSetting, which getByDefId does not copy onto the
			// definition.
			BpmDefineXmlPo xml = bpmDefineXmlRepository.get(defId);
			// The values are listed in EXPORT_FIELDS order; a null value is written as an empty
			// element.
			String[] values = { po.getDefKey(), po.getName(), po.getDesc(), po.getTypeId(), po.getStatus(), po.getTestStatus(), po.getDefXml(), po.getBpmnXml(),
					xml == null ? null : xml.getDefSetting() };
			try {
				Document doc = xmlFactory().newDocumentBuilder().newDocument();
				Element root = (Element) doc.appendChild(doc.createElement("bpmDefinition"));
				for (int i = 0; i < values.length; i++) {
					root.appendChild(doc.createElement(EXPORT_FIELDS[i])).setTextContent(values[i] == null ? "" : values[i]);
				}
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				// Each file is named after its key, so two definitions with the same key in one
				// export write to the same file.
				t.transform(new DOMSource(doc), new StreamResult(new File(path, po.getDefKey() + ".xml")));
			} catch (Exception e) {
				// Any XML or IO failure is wrapped and ends the export; files already written are
				// left in place.
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "导出流程定义失败：" + e.getMessage(), e);
			}
		}
	}

	// the fields of an exported file (empty ones left out)
	public static Map<String, String> readExport(File file) {
		Map<String, String> fields = new LinkedHashMap<>();
		try {
			// Only the root's direct children are walked; the Element test skips the whitespace
			// text between them.
			for (Node n = xmlFactory().newDocumentBuilder().parse(file).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				// Empty elements are dropped, so a field exported as null or empty is absent from
				// the map rather than mapped to an empty string; the map keeps file order.
				if (n instanceof Element && StringUtil.isNotEmpty(n.getTextContent())) {
					fields.put(n.getNodeName(), n.getTextContent());
				}
			}
		} catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义文件" + file.getName() + "无法读取：" + e.getMessage(), e);
		}
		return fields;
	}

	private static DocumentBuilderFactory xmlFactory() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Together with the disallow-doctype feature, this makes parsing fail on any DOCTYPE, so
		// imported files cannot declare entities.
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f;
	}

	// favourites in the user's order unless sorts are given
	public List<BpmDefinePo> queryByFavorites(QueryFilter filter, String userId, boolean isSuper) {
		List<Object> args = new ArrayList<>();
		// The user id for FAVORITE_KEYS goes first because that subquery comes before the rights
		// condition in the where clause.
		args.add(userId);
		String rights = rights(userId, isSuper, args);
		// The rights condition is wrapped in parentheses because it contains OR.
		String where = "DEF_KEY_ IN (" + FAVORITE_KEYS + ")" + (rights == null ? "" : " AND (" + rights + ")");
		DefaultPage page = filter.getPage();
		boolean bySn = BeanUtils.isEmpty(filter.getFieldSortList());
		// Without sort fields, a database page would cut the list before it is reordered. The page
		// is therefore removed, all favourites are loaded and sorted, and the list is then paged
		// in memory.
		if (bySn) {
			filter.setPage(null);
		}
		List<BpmDefinePo> list = query(where, args.toArray(), filter);
		if (bySn) {
			// Puts the caller's page back on the filter.
			filter.setPage(page);
			List<String> keys = favoriteKeys(userId);
			list = new ArrayList<>(list);
			// Sorts by position in the SN_-ordered key list; for example, keys [B, A] put the B
			// definition before A.
			list.sort((a, b) -> keys.indexOf(a.getDefKey()) - keys.indexOf(b.getDefKey()));
			if (page != null) {
				// Pages the sorted list in memory with the saved page number and size.
				list = PageUtil.buildList(list, page.getPageNo(), page.getLimit(), list.size());
			}
		}
		list.forEach(po -> po.setFavorites(true));
		return list;
	}

	public List<String> favoriteKeys(String userId) {
		// Ordered by SN_, the order that addFavorite and moveFavorite maintain.
		return jdbcTemplate.queryForList(FAVORITE_KEYS + " ORDER BY SN_", String.class, userId);
	}

	public void loadFavorites(List<BpmDefinePo> list, String userId) {
		Set<String> keys = new HashSet<>(favoriteKeys(userId));
		// Every definition in the list gets its flag set, true or false; the set makes each lookup
		// constant time.
		list.forEach(po -> po.setFavorites(keys.contains(po.getDefKey())));
	}

	public void addFavorite(String userId, String defKey) {
		// The key is inserted only when the user lacks it, so a repeated add changes nothing.
		if (jdbcTemplate.queryForList(FAVORITE_KEYS + " AND DEF_KEY_=?", String.class, userId, defKey).isEmpty()) {
			// The INSERT with SELECT places the new favourite last. SN_ becomes the user's largest
			// SN_ plus one, or 1 for a first favourite, because MAX over no rows is null.
			jdbcTemplate.update("INSERT INTO ibps_bpm_favorites (ID_, USER_ID_, DEF_KEY_, SN_, CREATE_TIME_) SELECT ?, ?, ?, COALESCE(MAX(SN_), 0) + 1, ?"
					+ " FROM ibps_bpm_favorites WHERE USER_ID_=?", UniqueIdUtil.getId(), userId, defKey, new Date(), userId);
		}
	}

	public void removeFavorite(String userId, String defKey) {
		// The other favourites keep their SN_ values, so a gap can remain until moveFavorite
		// renumbers them.
		jdbcTemplate.update("DELETE FROM ibps_bpm_favorites WHERE USER_ID_=? AND DEF_KEY_=?", userId, defKey);
	}

	// swaps the favourite with its neighbour and numbers the user's favourites 1..n
	public void moveFavorite(String userId, String defKey, boolean up) {
		List<String> keys = favoriteKeys(userId);
		// i is -1 when the key is not a favourite; j is its neighbour in the chosen direction.
		int i = keys.indexOf(defKey);
		int j = up ? i - 1 : i + 1;
		// Nothing happens for an unknown key, for moving the first one up or for moving the last
		// one down.
		if (i < 0 || j < 0 || j >= keys.size()) {
			return;
		}
		Collections.swap(keys, i, j);
		// Every SN_ is rewritten, not just two, which also closes gaps. For example, SN_ 1, 3, 7
		// with the second moved up become 1, 2, 3 in the new order.
		for (int k = 0; k < keys.size(); k++) {
			jdbcTemplate.update("UPDATE ibps_bpm_favorites SET SN_=? WHERE USER_ID_=? AND DEF_KEY_=?", k + 1, userId, keys.get(k));
		}
	}

	public void removeFavoritesOfKey(String defKey) {
		// Removes the key from every user's favourites.
		jdbcTemplate.update("DELETE FROM ibps_bpm_favorites WHERE DEF_KEY_=?", defKey);
	}
}
