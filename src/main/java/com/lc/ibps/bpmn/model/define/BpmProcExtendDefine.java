/*
 * Groups a definition's business-object binding, global form, extra attributes and variable
 * definitions into one serializable bean with plain getters and setters.
 */
package com.lc.ibps.bpmn.model.define;

import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.form.ExtForm;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The settings of a definition beside its BPMN XML. */
public class BpmProcExtendDefine implements IBpmProcExtendDefine, Serializable {
	private static final long serialVersionUID = 1L;
	private ProcBoDefine boDefine;
	private ExtForm globalForm;
	private BpmDefineAttributes extendAttributes;
	/**
	 * The only field given a starting value, so getVariableList returns an empty list rather than
	 * null until setVariableList replaces it; the other three fields stay null until set.
	 */
	private List<BpmVariableDefine> variableList = new ArrayList<BpmVariableDefine>();
	public ProcBoDefine getBoDefine() { return boDefine; }
	public void setBoDefine(ProcBoDefine boDefine) { this.boDefine = boDefine; }
	public ExtForm getGlobalForm() { return globalForm; }
	public void setGlobalForm(ExtForm globalForm) { this.globalForm = globalForm; }
	public BpmDefineAttributes getExtendAttributes() { return extendAttributes; }
	public void setExtendAttributes(BpmDefineAttributes extendAttributes) { this.extendAttributes = extendAttributes; }
	public List<BpmVariableDefine> getVariableList() { return variableList; }
	public void setVariableList(List<BpmVariableDefine> variableList) { this.variableList = variableList; }
}
