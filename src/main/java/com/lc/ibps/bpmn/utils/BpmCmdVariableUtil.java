/*
 * Reads and writes command options stored as variables on a process command, and copies defined
 * process variables into a parameter map. The save flag is written as a plain boolean, and the
 * reader treats anything except Boolean.FALSE, including an absent variable, as save.
 */
package com.lc.ibps.bpmn.utils;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;

// command options carried as variables of the command
public class BpmCmdVariableUtil {
	public static final String IS_SAVE_BUSINESS_DATA = "isSaveBusinessData_";
	public static final String SAVE_BUSINESS_DATA_MODE = "saveBusinessDataMode_";

	// null: save (the default)
	public static void setIsSaveBusinessData(IbpsProcInstCmd cmd, Boolean isSave) { setIsSave(cmd, isSave); }

	public static void setIsSaveBusinessData(IbpsTaskFinishCmd cmd, Boolean isSave) { setIsSave(cmd, isSave); }

	/**
	 * Null becomes true, so only an explicit false turns saving off.
	 */
	private static void setIsSave(ActionCmd cmd, Boolean isSave) { cmd.addVariable(IS_SAVE_BUSINESS_DATA, isSave == null || isSave); }

	/**
	 * An absent variable, or a value that is not a Boolean, counts as save.
	 */
	public static boolean isSaveBusinessData(ActionCmd cmd) { return !Boolean.FALSE.equals(cmd.getVariable(IS_SAVE_BUSINESS_DATA)); }

	// add, update, upd or default
	public static void setSaveBusinessDataMode(IbpsProcInstCmd cmd, String mode) { cmd.addVariable(SAVE_BUSINESS_DATA_MODE, mode); }

	// the defined variables given in vars, converted to their data type, into params
	public static Map<String, Object> setGlobalVariable(Map<String, ?> vars, List<IBpmVariableDefine> defs, Map<String, Object> params) {
		// Null vars returns params unchanged; defs must be non-null whenever vars is given.
		if (vars != null) {
			for (IBpmVariableDefine def : defs) {
				Object value = vars.get(def.getKey());
				if (value != null) {
					// Missing or null entries are skipped, so params keeps any value already under
					// that key; others are converted from their string form.
					params.put(def.getKey(), BpmVariableDefine.getValue(def.getDataType(), value.toString()));
				}
			}
		}
		return params;
	}
}
