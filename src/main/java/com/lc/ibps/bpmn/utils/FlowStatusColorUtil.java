package com.lc.ibps.bpmn.utils;

import java.util.List;

import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;

/** Colours of node statuses in the flow diagram: the approval statuses, plus done for nodes the engine passed. */
public class FlowStatusColorUtil {
	public static final String DONE = "done";
	/**
	 * DONE must stay last because getColor falls back to the last entry. List.of is unmodifiable,
	 * so callers cannot change the shared list.
	 */
	private static final List<BpmProcessStatusColor> COLORS = List.of(new BpmProcessStatusColor("pending", "待审批", "#FF0000"),
			new BpmProcessStatusColor("agree", "同意", "#00CC00"), new BpmProcessStatusColor("oppose", "反对", "#0000FF"),
			new BpmProcessStatusColor("abandon", "弃权", "#8A8A8A"), new BpmProcessStatusColor("reject", "驳回", "#FF8C00"),
			new BpmProcessStatusColor("rejectToStart", "驳回发起人", "#A0522D"), new BpmProcessStatusColor("revoke", "撤回", "#9932CC"),
			new BpmProcessStatusColor("skip", "跳过", "#5F9EA0"), new BpmProcessStatusColor(DONE, "已完成", "#008000"));

	public static List<BpmProcessStatusColor> getProcessStatusColorList() {
		return COLORS;
	}

	// the colour of a status; an unknown one (a custom action) is shown as done
	public static String getColor(String status) {
		// A null status also matches nothing and gets the done colour.
		return COLORS.stream().filter(c -> c.getKey().equals(status)).findFirst().orElse(COLORS.get(COLORS.size() - 1)).getColor();
	}
}
