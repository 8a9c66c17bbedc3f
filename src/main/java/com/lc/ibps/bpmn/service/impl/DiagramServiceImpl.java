/*
 * Builds the node layout of a process definition from its diagram. The stored XML is parsed, and
 * each flow element that has both a known node type and diagram bounds becomes a BpmNodeLayout.
 * The layout's width and height grow to the furthest right and bottom edges. The task overload
 * looks up the layout by the task's definition id.
 */
package com.lc.ibps.bpmn.service.impl;

import javax.annotation.Resource;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.GraphicInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout.BpmNodeLayout;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;

@Service
public class DiagramServiceImpl implements DiagramService {
	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;

	// node bounds from the diagram (BPMNDI) of the designer XML; null without a definition or XML
	@Override
	public BpmDefLayout getLayoutByDefId(String defId) {
		BpmDefinePo po = bpmDefineRepository.getByDefId(defId, true);
		// The designer XML is preferred; bpmnXml is used only when defXml is empty.
		String xml = po == null ? null : StringUtil.isNotEmpty(po.getDefXml()) ? po.getDefXml() : po.getBpmnXml();
		if (StringUtil.isEmpty(xml)) {
			return null;
		}
		BpmnModel model = BpmDefineReaderImpl.parse(xml);
		BpmDefLayout layout = new BpmDefLayout();
		layout.setDefId(defId);
		layout.setName(po.getName());
		for (FlowElement e : BpmDefineReaderImpl.elements(model)) {
			NodeType type = BpmDefineReaderImpl.nodeType(e);
			GraphicInfo g = model.getGraphicInfo(e.getId());
			// Elements without a node type or bounds are skipped, so they neither appear nor
			// enlarge the canvas.
			if (type != null && g != null) {
				layout.getListLayout().add(new BpmNodeLayout(e.getId(), e.getName(), type, (float) g.getX(), (float) g.getY(), (float) g.getWidth(), (float) g.getHeight()));
				// For example, a node at x=100 with width 80 raises the width to 180 if it was
				// smaller.
				layout.setWidth(Math.max(layout.getWidth(), (float) (g.getX() + g.getWidth())));
				layout.setHeight(Math.max(layout.getHeight(), (float) (g.getY() + g.getHeight())));
			}
		}
		return layout;
	}

	@Override
	public BpmDefLayout getLayoutByDefId(BpmTaskPo task, String userId) {
		return getLayoutByDefId(task.getProcDefId());
	}
}
