package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.helper.BpmButtonConfig;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

public class BpmButtonUtil {
	// the node's buttons, else the defaults of its type
	public static List<Button> getButtons(IBpmNodeDefine node) {
		List<Button> buttons = node == null ? null : node.getButtons();
		return new ArrayList<>(BeanUtils.isNotEmpty(buttons) ? buttons : BpmButtonConfig.getButtons(node == null ? NodeType.START : node.getType()));
	}

	// a reopened draft may also be deleted
	public static void handDarfButton(List<Button> buttons) {
		buttons.add(new Button("删除草稿", "removeDraft"));
	}

	public static List<Button> getButton(User user, DataObjectModel data, BpmTaskPo task, IBpmNodeDefine node, List<String> groupIds) {
		throw new UnsupportedOperationException("task buttons for the user");
	}

	public static void authDefFilterButton(List<Button> buttons, BpmTaskPo task) {
		throw new UnsupportedOperationException("button filter by definition rights");
	}

	public static List<Button> getInstButton(IBpmProcInst inst, boolean isEdit) {
		throw new UnsupportedOperationException("instance buttons");
	}

	public static List<Button> getButtons(IBpmNodeDefine node, BpmTaskPo task, String userId, List<String> groupIds) {
		throw new UnsupportedOperationException("task node buttons for the user");
	}
}
