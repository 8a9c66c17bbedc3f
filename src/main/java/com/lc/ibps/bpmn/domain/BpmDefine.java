/*
 * Manages stored process definitions and their versions as a Spring service whose public methods
 * run in transactions. It creates and updates definition rows and keeps each definition's design
 * XML, deployed XML and settings JSON in one side row through saveXml. It also deploys into the
 * Activiti engine, copies, removes by key, imports exports and orders per-user favourites.
 * Settings reach a definition through applySetting, which saveSetting and the new-version branch
 * of deploy both use. save, saveSetting, deploy and key removal end by calling evict on
 * BpmDefineReaderImpl.
 */
package com.lc.ibps.bpmn.domain;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.repository.BpmGuideRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.service.impl.BpmDefineReaderImpl;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;

/** Definitions: status draft (saved), deploy (in the engine), suspend; test status test (tried, cleanData works) or run. */
@Service
@Transactional
public class BpmDefine {
	/**
	 * Values of the status field; TEST is stored in testStatus instead.
	 */
	public static final String DRAFT = "draft", DEPLOY = "deploy", SUSPEND = "suspend", TEST = "test";
	/**
	 * A key starts with a letter or underscore, followed by letters, digits, underscores, dots or
	 * minus signs. "order.v2-a" passes; "2order" and "order key" fail.
	 */
	private static final Pattern KEY = Pattern.compile("[A-Za-z_][A-Za-z0-9_.-]*");
	/**
	 * Captures the id of the first process element, with or without a namespace prefix, and only
	 * when it is double-quoted. For example, <bpmn:process id="p1" isExecutable="true"> captures
	 * p1.
	 */
	private static final Pattern PROCESS_ID = Pattern.compile("<(?:\\w+:)?process\\b[^>]*?\\bid=\"([^\"]*)\"");
	// what only the program sets
	private static final String[] KEPT = { "id", "defId", "status", "bpmnDefId", "bpmnDeployId", "version", "isMain", "mainDefId", "createBy", "createTime",
			"defXml", "bpmnXml", "favorites" };
	@Resource
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	@Resource
	private BpmGuideRepository bpmGuideRepository;
	@Resource
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	@Resource
	@Lazy
	private BpmDefineReaderImpl bpmDefineReader;
	@Resource
	@Lazy
	private RepositoryService repositoryService;
	@Resource
	@Lazy
	private IBoDefService boDefService;

	/**
	 * Every validation failure here carries the same BPMN error code; only the text differs.
	 */
	private static BaseException error(String text) {
		return new BaseException(StateEnum.ERROR_BPMN.getCode(), text);
	}

	/**
	 * Takes the user from ContextUtil. copy and importBpm call the private overload with an
	 * explicit user instead.
	 */
	public void save(BpmDefinePo po) {
		save(po, ContextUtil.getCurrentUserId());
	}

	// a new definition (no or unknown id) is a draft main version 1 in test status; an update changes the fields given
	private void save(BpmDefinePo po, String userId) {
		BpmDefinePo old = StringUtil.isEmpty(po.getId()) ? null : bpmDefineRepository.get(po.getId());
		String key = po.getDefKey();
		if (old == null) {
			// Key and name are required only on create; an update may omit them.
			if (StringUtil.isBlank(key) || StringUtil.isBlank(po.getName())) {
				throw error("流程定义key和名称不能为空");
			}
			checkKey(null, key);
			// A caller-given id that was not found is kept as it is; only an empty id gets a fresh
			// one.
			po.setId(StringUtil.isEmpty(po.getId()) ? UniqueIdUtil.getId() : po.getId());
			po.setCreateBy(userId);
			po.setCreateTime(new Date());
			po.setStatus(DRAFT);
			po.setVersion(1);
			po.setIsMain("Y");
			po.setMainDefId(po.getId());
			// Engine ids start out null. Only deploy sets them, and updates cannot overwrite them
			// because they are listed in KEPT.
			po.setBpmnDefId(null);
			po.setBpmnDeployId(null);
			// An import may carry its own test status; without one, a new definition starts in
			// TEST.
			po.setTestStatus(StringUtil.isEmpty(po.getTestStatus()) ? TEST : po.getTestStatus());
			touch(po, userId);
			bpmDefineRepository.create(po);
		} else {
			if (StringUtil.isNotEmpty(key) && !key.equals(old.getDefKey())) {
				// A deployed design's process id was forced to the key, so once a deployment
				// exists the key can no longer change. A never-deployed draft may still be
				// renamed.
				if (StringUtil.isNotEmpty(old.getBpmnDefId())) {
					throw error("已发布的流程定义不能修改key");
				}
				checkKey(old.getId(), key);
			}
			// Copies each non-null field onto the stored row except those in KEPT. A partial
			// update therefore leaves unsent fields alone and cannot change status, versions,
			// engine ids or the creator.
			BeanUtil.copyProperties(po, old, CopyOptions.create().setIgnoreNullValue(true).setIgnoreProperties(KEPT));
			touch(old, userId);
			bpmDefineRepository.update(old);
		}
		// The design is parsed before saveXml stores it, so XML that fails to parse throws before
		// it is written.
		if (po.getDefXml() != null) {
			BpmDefineReaderImpl.parse(po.getDefXml());
			saveXml(po.getId(), po.getDefXml(), null, null);
		}
		bpmDefineReader.evict(po.getId());
	}

	private void checkKey(String defId, String key) {
		if (!KEY.matcher(key).matches()) {
			throw error("流程定义key【" + key + "】只能由字母、数字、下划线、点和减号组成，且不能以数字开头");
		}
		if (bpmDefineRepository.isDefKeyExists(defId, key)) {
			throw error("流程定义key【" + key + "】已存在");
		}
	}

	private static void touch(BpmDefinePo po, String userId) {
		po.setUpdateBy(userId);
		po.setUpdateTime(new Date());
	}

	// null values keep what is stored
	private void saveXml(String defId, String defXml, String bpmnXml, String setting) {
		// There is one XML row per definition, and it uses the definition's id as its own.
		BpmDefineXmlPo xml = bpmDefineXmlRepository.get(defId);
		boolean isNew = xml == null;
		if (isNew) {
			xml = new BpmDefineXmlPo();
			xml.setId(defId);
		}
		// Each part is replaced only when given. For example, saveSetting passes only the setting
		// and leaves both XML texts as stored.
		xml.setDefXml(defXml != null ? defXml : xml.getDefXml());
		xml.setBpmnXml(bpmnXml != null ? bpmnXml : xml.getBpmnXml());
		xml.setDefSetting(setting != null ? setting : xml.getDefSetting());
		if (isNew) {
			bpmDefineXmlRepository.create(xml);
		} else {
			bpmDefineXmlRepository.update(xml);
		}
	}

	// the XML with its process (and the diagram's reference to it) renamed to the key
	public static String withProcessId(String xml, String key) {
		// Only the first process element is renamed; later processes in the same file keep their
		// ids.
		Matcher m = PROCESS_ID.matcher(xml);
		if (!m.find() || m.group(1).equals(key)) {
			return xml;
		}
		String old = m.group(1);
		// Replaces the id at its position, then every bpmnElement and processRef that named it, so
		// diagram shapes and participants follow. For example, with id "Process_1" and key
		// "leave", bpmnElement="Process_1" becomes bpmnElement="leave".
		return (xml.substring(0, m.start(1)) + key + xml.substring(m.end(1))).replace("bpmnElement=\"" + old + "\"", "bpmnElement=\"" + key + "\"")
				.replace("processRef=\"" + old + "\"", "processRef=\"" + key + "\"");
	}

	// every version of the definitions' keys, with XML, settings, rights, trigger flows, guides and favourites (engine deployments stay)
	public void removeByDefIds(String[] defIds) {
		// Unknown ids are skipped. If two ids share a key, the second finds its row already
		// removed and is skipped as well.
		for (String defId : defIds) {
			BpmDefinePo po = bpmDefineRepository.get(defId);
			if (po != null) {
				removeByKey(po.getDefKey());
			}
		}
	}

	/**
	 * Every version row of the key goes, each with its guides, trigger flows, rights and XML row.
	 * Favourites are held per key, so they are removed once at the end.
	 */
	private void removeByKey(String defKey) {
		for (BpmDefinePo po : bpmDefineRepository.findByDefKey(defKey)) {
			bpmGuideRepository.removeByDefId(po.getId());
			bpmTrigerFlowRepository.removeByDefId(po.getId());
			bpmDefineRepository.removeRights(po.getId());
			bpmDefineXmlRepository.remove(po.getId());
			bpmDefineRepository.remove(po.getId());
			bpmDefineReader.evict(po.getId());
		}
		bpmDefineRepository.removeFavoritesOfKey(defKey);
	}

	public void updateDefineTypeAll(String typeId, List<String> defIds) {
		defIds.forEach(defId -> bpmDefineRepository.updateTypeAll(typeId, defId));
	}

	public void saveFavorites(String userId, String[] defIds) {
		// Favourites are keyed by definition key, so favouriting any one version covers all
		// versions of that key.
		for (String key : keys(defIds)) {
			bpmDefineRepository.addFavorite(userId, key);
		}
	}

	public void removeFavorites(String userId, String[] defIds) {
		for (String key : keys(defIds)) {
			bpmDefineRepository.removeFavorite(userId, key);
		}
	}

	// moves each favourite one place up or down ("down" moves the last given first, so a block keeps its order)
	public void sortFavorites(String userId, String sort, String[] defIds) {
		// Any value other than "down", including null, moves favourites up.
		boolean up = !"down".equalsIgnoreCase(sort);
		List<String> keys = keys(defIds);
		for (int i = 0; i < keys.size(); i++) {
			// Example: with keys a, b and c moving down, the order is c, then b, then a; moving
			// up, the order is a, b, c.
			bpmDefineRepository.moveFavorite(userId, keys.get(up ? i : keys.size() - 1 - i), up);
		}
	}

	/**
	 * Keeps the input order and any duplicates, and drops ids whose row is not found.
	 */
	private List<String> keys(String[] defIds) {
		List<String> keys = new ArrayList<>();
		for (String defId : defIds) {
			BpmDefinePo po = bpmDefineRepository.get(defId);
			if (po != null) {
				keys.add(po.getDefKey());
			}
		}
		return keys;
	}

	public void saveSetting(String defId, String data) {
		BpmDefinePo po = bpmDefineRepository.get(defId);
		if (po == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_NOT_FOUND.getCode(), StateEnum.ERROR_BPMN_DEFINITION_NOT_FOUND.getText());
		}
		// Validated before anything is written, so text that is not a JSON object changes nothing.
		JsonNode setting = BpmDefineReaderImpl.settings(data);
		if (!setting.isObject()) {
			throw error("流程定义设置必须是JSON对象");
		}
		saveXml(defId, null, null, data);
		// applySetting changes po's business-object fields in memory, and the update below
		// persists them.
		applySetting(po, setting);
		touch(po, ContextUtil.getCurrentUserId());
		bpmDefineRepository.update(po);
		bpmDefineReader.evict(defId);
	}

	// the business object on the definition's row; the rights and trigger flows in their tables
	private void applySetting(BpmDefinePo po, JsonNode setting) {
		// path never returns null, so a missing "bo" section gives an empty key and version 0,
		// which clears both fields.
		JsonNode bo = setting.path("bo");
		po.setBoCode(StringUtil.isNotBlank(bo.path("key").asText()) ? bo.path("key").asText() : null);
		// Only a positive version is kept; 0, a negative number or non-numeric text becomes null.
		po.setBoVersion(bo.path("version").asInt(0) > 0 ? bo.path("version").asInt() : null);
		// A code without a version is pinned to the version the form service reports for that
		// code. A failed or empty lookup leaves the version null.
		if (po.getBoCode() != null && po.getBoVersion() == null) {
			APIResult<BoDefPo> result = boDefService.getByCode(po.getBoCode());
			po.setBoVersion(result.isSuccess() && result.getData() != null ? result.getData().getVersion() : null);
		}
		bpmDefineRepository.saveRights(po.getId(), setting.path("attributes").path("rights"));
		// Trigger flows are rebuilt from scratch: one row for each trigger of each node under
		// "nodes".
		bpmTrigerFlowRepository.removeByDefId(po.getId());
		setting.path("nodes").fields().forEachRemaining(node -> node.getValue().path("triggers").forEach(t -> {
			BpmTrigerFlowPo flow = new BpmTrigerFlowPo();
			flow.setDefId(po.getId());
			flow.setNodeId(node.getKey());
			flow.setAction(t.path("action").asText());
			flow.setTrigerFlowKey(t.path("flowKey").asText());
			BpmDefinePo target = bpmDefineRepository.getByDefKey(flow.getTrigerFlowKey());
			// An explicit flowName wins. Otherwise the name is taken from the target definition,
			// and it is null when the flow key matches none.
			flow.setTrigerFlowName(t.has("flowName") ? t.get("flowName").asText() : target == null ? null : target.getName());
			bpmTrigerFlowRepository.create(flow);
		}));
	}

	// into the engine as <defKey>.bpmn20.xml; a deployed definition whose design changed since becomes a new main version
	public void deploy(BpmDefinePo po) {
		if (po == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_NOT_FOUND.getCode(), StateEnum.ERROR_BPMN_DEFINITION_NOT_FOUND.getText());
		}
		BpmDefineXmlPo xml = bpmDefineXmlRepository.get(po.getId());
		if (xml == null || StringUtil.isBlank(xml.getDefXml())) {
			throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_INCOMPLETE.getCode(), "流程定义还没有流程图");
		}
		// The engine gets the design with its process id forced to the key. For example, key
		// "leave" deploys process "leave" in leave.bpmn20.xml.
		String bpmnXml = withProcessId(xml.getDefXml(), po.getDefKey());
		String userId = ContextUtil.getCurrentUserId();
		BpmDefinePo target = po;
		if (StringUtil.isNotEmpty(po.getBpmnDefId())) {
			// Redeploying is a no-op when the renamed design equals the XML that was last
			// deployed.
			if (bpmnXml.equals(xml.getBpmnXml())) {
				return;
			}
			target = BeanUtil.copyProperties(po, BpmDefinePo.class);
			target.setId(UniqueIdUtil.getId());
			List<BpmDefinePo> versions = bpmDefineRepository.findByDefKey(po.getDefKey());
			// The new version is one above the highest version of the key, not of this row. With
			// versions 1, 2 and 3 stored, redeploying a changed version 2 creates version 4.
			target.setVersion(versions.stream().mapToInt(BpmDefinePo::getVersion).max().orElse(0) + 1);
			target.setCreateBy(userId);
			target.setCreateTime(new Date());
			// Every stored version of the key stops being the main version; the new row is marked
			// main further down.
			for (BpmDefinePo version : versions) {
				version.setIsMain("N");
				bpmDefineRepository.update(version);
			}
			// the old version keeps the design it deployed
			saveXml(po.getId(), xml.getBpmnXml(), null, null);
			// The new version takes the current design and settings, and applySetting gives it its
			// own business-object fields, rights and trigger flows.
			saveXml(target.getId(), xml.getDefXml(), null, xml.getDefSetting());
			applySetting(target, BpmDefineReaderImpl.settings(xml.getDefSetting()));
		}
		// The .bpmn20.xml suffix is what makes the engine deploy the resource as a process.
		Deployment deployment = repositoryService.createDeployment().name(po.getName()).addString(po.getDefKey() + ".bpmn20.xml", bpmnXml).deploy();
		ProcessDefinition def = repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
		if (def == null) {
			throw error("流程定义XML中没有可执行的流程（isExecutable=\"true\"）");
		}
		// Records what was deployed, which the unchanged-design check above compares against next
		// time.
		saveXml(target.getId(), null, bpmnXml, null);
		target.setBpmnDeployId(deployment.getId());
		target.setBpmnDefId(def.getId());
		target.setStatus(DEPLOY);
		target.setIsMain("Y");
		touch(target, userId);
		// A first deployment updates the draft row in place; a redeploy creates the copied row.
		if (target == po) {
			bpmDefineRepository.update(target);
		} else {
			bpmDefineRepository.create(target);
		}
		bpmDefineReader.evict(po.getId());
	}

	// a draft under the new key with the design and settings of defId
	public void copy(String defId, String newDefKey, String newDefName, String userId, String typeId, String version) {
		BpmDefinePo old = bpmDefineRepository.getByDefId(defId, true);
		if (old == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_NOT_FOUND.getCode(), StateEnum.ERROR_BPMN_DEFINITION_NOT_FOUND.getText());
		}
		BpmDefinePo po = new BpmDefinePo();
		po.setDefKey(newDefKey);
		po.setName(newDefName);
		po.setDesc(old.getDesc());
		po.setTypeId(typeId != null ? typeId : old.getTypeId());
		// The design is renamed to the new key unless the design or the key is empty, so the
		// copy's process id matches its own key.
		po.setDefXml(StringUtil.isEmpty(old.getDefXml()) || StringUtil.isEmpty(newDefKey) ? old.getDefXml() : withProcessId(old.getDefXml(), newDefKey));
		// save checks the new key and makes the copy a new draft at version 1.
		save(po, userId);
		BpmDefineXmlPo xml = bpmDefineXmlRepository.get(defId);
		// The settings go through saveSetting, so the copy gets its own business-object fields,
		// rights and trigger flows, not just the JSON text.
		if (xml != null && xml.getDefSetting() != null) {
			saveSetting(po.getId(), xml.getDefSetting());
		}
	}

	/**
	 * With isClear false, any key that already exists makes the import fail.
	 */
	public void importBpm(String path, String userId) {
		importBpm(path, userId, false);
	}

	// the files of an export; a key that exists is refused, or with isClear removed first; deployed ones are deployed again
	public void importBpm(String path, String userId, Boolean isClear) {
		List<Map<String, String>> defs;
		// Walks the whole directory tree; readExport turns each .xml file into one map of fields.
		try (Stream<java.nio.file.Path> files = Files.walk(Paths.get(path))) {
			defs = files.filter(p -> p.toString().endsWith(".xml")).map(p -> BpmDefineRepository.readExport(p.toFile())).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (defs.isEmpty()) {
			throw error("压缩包中没有流程定义文件");
		}
		// Every key is checked, and cleared if allowed, before anything is saved, so a key clash
		// stops the import before any definition is created.
		for (Map<String, String> def : defs) {
			String key = def.get("defKey");
			// A file without a key skips this check; save then refuses it because the key is
			// blank.
			if (StringUtil.isNotEmpty(key) && !bpmDefineRepository.findByDefKey(key).isEmpty()) {
				if (!Boolean.TRUE.equals(isClear)) {
					throw error("流程定义key【" + key + "】已存在");
				}
				// as remove: a key that still has instances is not removed
				bpmDefineRepository.cannotDelete(null, userId, true, new String[] { bpmDefineRepository.findByDefKey(key).get(0).getId() });
				removeByKey(key);
			}
		}
		// Each definition is created as a fresh draft with a new id.
		for (Map<String, String> def : defs) {
			BpmDefinePo po = new BpmDefinePo();
			po.setDefKey(def.get("defKey"));
			po.setName(def.get("name"));
			po.setDesc(def.get("desc"));
			po.setTypeId(def.get("typeId"));
			po.setTestStatus(def.get("testStatus"));
			po.setDefXml(def.get("defXml"));
			save(po, userId);
			if (def.containsKey("setting")) {
				saveSetting(po.getId(), def.get("setting"));
			}
			// Only an exported status other than draft is redeployed, and deploy sets DEPLOY, so a
			// suspended export comes back deployed. A missing status leaves the definition a
			// draft.
			if (def.containsKey("status") && !DRAFT.equals(def.get("status"))) {
				// Reloads the row so deploy sees what save and saveSetting stored.
				deploy(bpmDefineRepository.get(po.getId()));
			}
		}
	}
}
