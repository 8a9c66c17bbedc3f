package com.lc.ibps.bpmn.domain;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.repository.BpmGuideRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;

@Service
public class BpmDefine {
	@Resource
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	@Resource
	private BpmGuideRepository bpmGuideRepository;
	@Resource
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;

	// a new definition starts as the draft main version 1; an update changes only the fields given
	public void save(BpmDefinePo po) {
		String userId = ContextUtil.getCurrentUserId();
		Date now = new Date();
		BpmDefinePo old = StringUtil.isEmpty(po.getId()) ? null : bpmDefineRepository.get(po.getId());
		po.setUpdateBy(userId);
		po.setUpdateTime(now);
		if (old == null) {
			if (StringUtil.isEmpty(po.getId())) {
				po.setId(UniqueIdUtil.getId());
			}
			po.setCreateBy(userId);
			po.setCreateTime(now);
			po.setStatus(StringUtil.isEmpty(po.getStatus()) ? "draft" : po.getStatus());
			po.setVersion(po.getVersion() == null ? 1 : po.getVersion());
			po.setIsMain(StringUtil.isEmpty(po.getIsMain()) ? "Y" : po.getIsMain());
			po.setMainDefId(StringUtil.isEmpty(po.getMainDefId()) ? po.getId() : po.getMainDefId());
			bpmDefineRepository.create(po);
		} else {
			BeanUtil.copyProperties(po, old, CopyOptions.create().setIgnoreNullValue(true));
			bpmDefineRepository.update(old);
		}
		if (po.getDefXml() != null || po.getBpmnXml() != null) {
			BpmDefineXmlPo xml = bpmDefineXmlRepository.get(po.getId());
			boolean isNew = xml == null;
			if (isNew) {
				xml = new BpmDefineXmlPo();
				xml.setId(po.getId());
			}
			xml.setDefXml(po.getDefXml() != null ? po.getDefXml() : xml.getDefXml());
			xml.setBpmnXml(po.getBpmnXml() != null ? po.getBpmnXml() : xml.getBpmnXml());
			if (isNew) {
				bpmDefineXmlRepository.create(xml);
			} else {
				bpmDefineXmlRepository.update(xml);
			}
		}
	}

	// the definitions with their XML, guide and trigger flows (the engine deployment stays)
	public void removeByDefIds(String[] defIds) {
		for (String defId : defIds) {
			bpmGuideRepository.removeByDefId(defId);
			bpmTrigerFlowRepository.removeByDefId(defId);
		}
		bpmDefineXmlRepository.removeByIds(defIds);
		bpmDefineRepository.removeByIds(defIds);
	}

	public void updateDefineTypeAll(String typeId, List<String> defIds) {
		defIds.forEach(defId -> bpmDefineRepository.updateTypeAll(typeId, defId));
	}

	public void saveFavorites(String userId, String[] defIds) {
		for (String defId : defIds) {
			BpmDefinePo po = bpmDefineRepository.get(defId);
			if (po != null) {
				bpmDefineRepository.addFavorite(userId, po.getDefKey());
			}
		}
	}

	public void removeFavorites(String userId, String[] defIds) {
		for (String defId : defIds) {
			BpmDefinePo po = bpmDefineRepository.get(defId);
			if (po != null) {
				bpmDefineRepository.removeFavorite(userId, po.getDefKey());
			}
		}
	}

	public void sortFavorites(String userId, String sort, String[] defIds) {
		throw new UnsupportedOperationException("favourite order");
	}

	public void saveSetting(String defId, String data) {
		throw new UnsupportedOperationException("definition settings (nodes, forms, trigger flows)");
	}

	public void deploy(BpmDefinePo po) {
		throw new UnsupportedOperationException("definition deployment to the engine");
	}

	public void copy(String defId, String newDefKey, String newDefName, String userId, String typeId, String version) {
		throw new UnsupportedOperationException("definition copy");
	}

	public void importBpm(String path, String userId) {
		throw new UnsupportedOperationException("definition import");
	}

	public void importBpm(String path, String userId, Boolean isClear) {
		throw new UnsupportedOperationException("definition import");
	}
}
