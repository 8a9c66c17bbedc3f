/*
 * Serializable bean for one candidate handler of a task, held as an id, a display name, a type and
 * a group type. The two constants give the type strings for a user and for a group.
 */
package com.lc.ibps.bpmn.api.model.identity;

import java.io.Serializable;

/** A handler: a user (type "user") or a group (type "group", groupType org/role/position/...). */
public class BpmIdentity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String type;
	private String groupType;
	public static final String TYPE_USER = "user";
	public static final String TYPE_GROUP = "group";
	public BpmIdentity() {}
	/**
	 * Sets all four fields as given and does not check that the type is one of the two constants.
	 */
	public BpmIdentity(String id, String name, String type, String groupType) { this.id = id; this.name = name; this.type = type; this.groupType = groupType; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getGroupType() { return groupType; }
	public void setGroupType(String groupType) { this.groupType = groupType; }
}
