package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.helper.BpmButtonConfig;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;

public class BpmButtonUtil {
	/**
	 * Aliases of the buttons that only view, kept for users who may not handle.
	 */
	private static final List<String> VIEW = List.of("print", "flowImage", "approvalHistory");

	// the node's buttons, else the defaults of its type
	public static List<Button> getButtons(IBpmNodeDefine node) {
		List<Button> buttons = node == null ? null : node.getButtons();
		// A copy, so later removals don't change the node's or the defaults' list; without a node
		// the start defaults apply.
		return new ArrayList<>(BeanUtils.isNotEmpty(buttons) ? buttons : BpmButtonConfig.getButtons(node == null ? NodeType.START : node.getType()));
	}

	// a reopened draft may also be deleted
	public static void handDarfButton(List<Button> buttons) {
		buttons.add(new Button("删除草稿", "removeDraft"));
	}

	// the node's buttons for the user
	public static List<Button> getButton(User user, DataObjectModel data, BpmTaskPo task, IBpmNodeDefine node, List<String> groupIds) {
		return getButtons(node, task, user.getUserId(), groupIds);
	}

	// entry from the management pages: handling buttons only for a user who may see the definition
	public static void authDefFilterButton(List<Button> buttons, BpmTaskPo task) {
		DefaultQueryFilter filter = new DefaultQueryFilter();
		filter.addFilterWithRealValue("ID_", task.getProcDefId(), task.getProcDefId(), QueryOP.EQUAL);
		// The definition is looked up under the current user's rights; if none is found, only
		// viewing buttons stay.
		if (AppUtil.getBean(BpmDefineRepository.class).query(filter, ContextUtil.getCurrentUserId(), ContextUtil.isSuper()).isEmpty()) {
			buttons.removeIf(b -> !VIEW.contains(b.getAlias()));
		}
	}

	// the viewing buttons of an instance
	public static List<Button> getInstButton(IBpmProcInst inst, boolean isEdit) {
		List<Button> buttons = BpmButtonConfig.getButtons(NodeType.USERTASK);
		buttons.removeIf(b -> !VIEW.contains(b.getAlias()));
		return buttons;
	}

	// the node's buttons: only the viewing ones for a user who may not handle the task, addSign on a sign node with that privilege
	public static List<Button> getButtons(IBpmNodeDefine node, BpmTaskPo task, String userId, List<String> groupIds) {
		List<Button> buttons = getButtons(node);
		if (!BpmPermissionUtil.isHandler(task, userId)) {
			buttons.removeIf(b -> !VIEW.contains(b.getAlias()));
		} else if (node instanceof SignNodeDefine) {
			// Only handlers of sign nodes are checked; addSign needs the all or allowAddSign
			// privilege.
			List<PrivilegeMode> modes = AppUtil.getBean(SignService.class).getPrivilege(userId, groupIds, (SignNodeDefine) node, null, null);
			if (!modes.contains(PrivilegeMode.ALL) && !modes.contains(PrivilegeMode.ALLOW_ADD_SIGN)) {
				buttons.removeIf(b -> "addSign".equals(b.getAlias()));
			}
		}
		// With bpm.task.button.force-order (default false) the buttons are sorted by the node
		// type's order.
		return AppUtil.getProperty("bpm.task.button.force-order", Boolean.class, false) ? BpmButtonConfig.handleSort(buttons, node.getType()) : buttons;
	}
}
