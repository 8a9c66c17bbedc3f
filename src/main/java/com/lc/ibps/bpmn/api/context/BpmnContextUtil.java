package com.lc.ibps.bpmn.api.context;

import java.util.HashMap;
import java.util.Map;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;

/** The action commands of the current thread, by instance id. */
public final class BpmnContextUtil {
	private static final ThreadLocal<Map<String, ActionCmd>> CMDS = ThreadLocal.withInitial(HashMap::new);

	private BpmnContextUtil() {}

	public static void setActionCmd(ActionCmd cmd) { CMDS.get().put(cmd.getInstId(), cmd); }
	public static ActionCmd getActionCmd(String instId) { return CMDS.get().get(instId); }
	public static void removeActionCmd(String instId) { CMDS.get().remove(instId); }
	public static void clean() { CMDS.remove(); }
}
