/*
 * Holds a process definition's id, key and name, its nodes, and an extension-settings object whose
 * concrete type T the caller chooses, so getBpmProcExtendDefine returns that type without a cast.
 */
package com.lc.ibps.bpmn.model.define;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BpmProcDefine<T extends IBpmProcExtendDefine> implements IBpmProcDefine<T>, Serializable {
	private static final long serialVersionUID = 1L;
	private String procDefineId;
	private String procDefineKey;
	private String name;
	/**
	 * Starts empty. setNodes stores the given list as is and does not set any node's reference
	 * back to this definition.
	 */
	private List<IBpmNodeDefine> nodes = new ArrayList<IBpmNodeDefine>();
	private T bpmProcExtendDefine;
	public String getProcDefineId() { return procDefineId; }
	public void setProcDefineId(String procDefineId) { this.procDefineId = procDefineId; }
	public String getProcDefineKey() { return procDefineKey; }
	public void setProcDefineKey(String procDefineKey) { this.procDefineKey = procDefineKey; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<IBpmNodeDefine> getNodes() { return nodes; }
	public void setNodes(List<IBpmNodeDefine> nodes) { this.nodes = nodes; }
	public T getBpmProcExtendDefine() { return bpmProcExtendDefine; }
	public void setBpmProcExtendDefine(T bpmProcExtendDefine) { this.bpmProcExtendDefine = bpmProcExtendDefine; }
}
