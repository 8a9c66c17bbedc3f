/*
 * Serializable bean for one action button, given by a display name and an alias. IBpmNodeDefine
 * returns a list of these for each node.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

public class Button implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String alias;
	public Button() {}
	public Button(String name, String alias) { this.name = name; this.alias = alias; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
}
