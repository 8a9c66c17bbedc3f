/*
 * Read-only view of a process variable definition: key, name, data type, default value and node
 * id.
 */
package com.lc.ibps.bpmn.api.model.define;

public interface IBpmVariableDefine {
	String getKey();
	String getName();
	String getDataType();
	Object getDefaultVal();
	String getNodeId();
}
