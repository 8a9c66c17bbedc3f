/*
 * Keeps one guide row per process definition: it looks the row up by definition id, then either
 * inserts the given guide with fresh audit fields or copies only its content onto the stored row.
 */
package com.lc.ibps.bpmn.domain;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.bpmn.repository.BpmGuideRepository;

@Service
public class BpmGuide {
	@Resource
	private BpmGuideRepository bpmGuideRepository;

	// one guide per definition: creates it, or updates the definition's existing guide
	public void save(BpmGuidePo po) {
		String userId = ContextUtil.getCurrentUserId();
		Date now = new Date();
		BpmGuidePo old = bpmGuideRepository.getByDefId(po.getDefId());
		if (old == null) {
			// Any id the caller supplied is cleared before the insert.
			po.setId(null);
			po.setCreateBy(userId);
			po.setCreateTime(now);
			po.setUpdateBy(userId);
			po.setUpdateTime(now);
			bpmGuideRepository.create(po);
		} else {
			old.setContext(po.getContext());
			old.setUpdateBy(userId);
			old.setUpdateTime(now);
			bpmGuideRepository.update(old);
		}
	}
}
