package com.lc.ibps.bpmn.utils;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;

// command options carried as transit variables
public class BpmCmdVariableUtil {
	public static final String IS_SAVE_BUSINESS_DATA = "isSaveBusinessData";
	public static final String SAVE_BUSINESS_DATA_MODE = "saveBusinessDataMode";

	public static void setIsSaveBusinessData(IbpsProcInstCmd cmd, Boolean isSave) { cmd.addTransitVars(IS_SAVE_BUSINESS_DATA, isSave); }

	public static void setIsSaveBusinessData(IbpsTaskFinishCmd cmd, Boolean isSave) { cmd.addTransitVars(IS_SAVE_BUSINESS_DATA, isSave); }

	public static void setSaveBusinessDataMode(IbpsProcInstCmd cmd, String mode) { cmd.addTransitVars(SAVE_BUSINESS_DATA_MODE, mode); }

	// the defined variables given in vars, converted to their data type, into params
	public static Map<String, Object> setGlobalVariable(Map<String, ?> vars, List<IBpmVariableDefine> defs, Map<String, Object> params) {
		if (vars != null) {
			for (IBpmVariableDefine def : defs) {
				Object value = vars.get(def.getKey());
				if (value != null) {
					params.put(def.getKey(), BpmVariableDefine.getValue(def.getDataType(), value.toString()));
				}
			}
		}
		return params;
	}
}
