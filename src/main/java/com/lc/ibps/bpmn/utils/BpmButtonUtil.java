package com.lc.ibps.bpmn.utils;

import java.util.List;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

public class BpmButtonUtil {
	public static List<Button> getButtons(IBpmNodeDefine node) {
		throw new UnsupportedOperationException("start node buttons");
	}

	public static void handDarfButton(List<Button> buttons) {
		throw new UnsupportedOperationException("draft buttons");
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
