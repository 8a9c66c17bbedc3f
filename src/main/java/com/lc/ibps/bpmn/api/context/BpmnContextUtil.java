package com.lc.ibps.bpmn.api.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/** The action commands of the current thread, by instance id. */
public final class BpmnContextUtil {
	/**
	 * withInitial gives each thread its own map, so get() never returns null; clean() must run
	 * when a pooled thread's work ends, or commands stay for the next task.
	 */
	private static final ThreadLocal<Map<String, ActionCmd>> CMDS = ThreadLocal.withInitial(HashMap::new);
	private static final String LAST_ACTION = "SELECT STATUS_ FROM (SELECT STATUS_, COMPLETE_TIME_ FROM ibps_bpm_approval WHERE PROC_INST_ID_=? AND COMPLETE_TIME_ IS NOT NULL"
			+ " UNION ALL SELECT STATUS_, COMPLETE_TIME_ FROM ibps_bpm_approval_his WHERE PROC_INST_ID_=? AND COMPLETE_TIME_ IS NOT NULL) a ORDER BY COMPLETE_TIME_ DESC LIMIT 1";

	private BpmnContextUtil() {}

	/**
	 * A second command for the same instance replaces the first.
	 */
	public static void setActionCmd(ActionCmd cmd) { CMDS.get().put(cmd.getInstId(), cmd); }

	/** the command of the current thread, else one carrying the last action taken on the instance's tasks ("" when none) */
	public static ActionCmd getActionCmd(String instId) {
		ActionCmd cmd = getThreadCmd(instId);
		if (cmd == null) {
			// Both placeholders take the same instId, one for each UNION branch.
			List<String> last = AppUtil.getBean(JdbcTemplate.class).queryForList(LAST_ACTION, String.class, instId, instId);
			// The fallback is never stored in the thread map, so each call queries again.
			cmd = new IbpsTaskFinishCmd();
			cmd.setInstId(instId);
			// No finished approval, or a null STATUS_, gives "" rather than null.
			cmd.setActionName(last.isEmpty() || last.get(0) == null ? "" : last.get(0));
		}
		return cmd;
	}

	/** only the command of the current thread */
	public static ActionCmd getThreadCmd(String instId) { return CMDS.get().get(instId); }
	public static void removeActionCmd(String instId) { CMDS.get().remove(instId); }
	public static void clean() { CMDS.remove(); }
}
