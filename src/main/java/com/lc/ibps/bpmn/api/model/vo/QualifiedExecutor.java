/*
 * Serializable bean for one executor qualified on an approval: the executor id, a display name and
 * a type. IBpmTaskApproval returns a list of these, and the no-arg constructor plus setters let it
 * be filled field by field.
 */
package com.lc.ibps.bpmn.api.model.vo;

import java.io.Serializable;

public class QualifiedExecutor implements Serializable {
	private static final long serialVersionUID = 1L;
	private String executor;
	private String name;
	private String type;
	public QualifiedExecutor() {}
	public QualifiedExecutor(String executor, String name, String type) { this.executor = executor; this.name = name; this.type = type; }
	public String getExecutor() { return executor; }
	public void setExecutor(String executor) { this.executor = executor; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
