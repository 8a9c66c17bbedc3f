/*
 * Serializable bean pairing a status key with its display name and a colour string. The no-arg
 * constructor and setters let it be filled field by field, and the three-argument constructor
 * fills it in one step.
 */
package com.lc.ibps.bpmn.api.model.image;

import java.io.Serializable;

public class BpmProcessStatusColor implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	private String name;
	private String color;
	public BpmProcessStatusColor() {}
	public BpmProcessStatusColor(String key, String name, String color) { this.key = key; this.name = name; this.color = color; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getColor() { return color; }
	public void setColor(String color) { this.color = color; }
}
