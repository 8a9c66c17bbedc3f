/*
 * Serializable holder for a definition's settings: three boolean switches that default to false
 * and a subject rule string that defaults to null. Nothing here reads or combines them; each
 * getter returns exactly what its setter stored, with no checks.
 */
package com.lc.ibps.bpmn.api.model.define;

import java.io.Serializable;

public class BpmDefineAttributes implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean firstNodeUserAssign;
	private boolean skipFirstNode;
	private boolean allowTransTo;
	private String subjectRule;
	public boolean isFirstNodeUserAssign() { return firstNodeUserAssign; }
	public void setFirstNodeUserAssign(boolean firstNodeUserAssign) { this.firstNodeUserAssign = firstNodeUserAssign; }
	public boolean isSkipFirstNode() { return skipFirstNode; }
	public void setSkipFirstNode(boolean skipFirstNode) { this.skipFirstNode = skipFirstNode; }
	public boolean isAllowTransTo() { return allowTransTo; }
	public void setAllowTransTo(boolean allowTransTo) { this.allowTransTo = allowTransTo; }
	public String getSubjectRule() { return subjectRule; }
	public void setSubjectRule(String subjectRule) { this.subjectRule = subjectRule; }
}
