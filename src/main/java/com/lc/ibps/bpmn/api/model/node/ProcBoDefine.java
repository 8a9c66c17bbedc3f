/*
 * Serializable bean naming the business object bound to a process by its key, name, version and
 * save type. The version is a nullable Integer, so an unset version reads as null, not 0.
 * IBpmProcExtendDefine returns one of these.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

public class ProcBoDefine implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	private String name;
	private Integer version;
	private String saveType;
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Integer getVersion() { return version; }
	public void setVersion(Integer version) { this.version = version; }
	public String getSaveType() { return saveType; }
	public void setSaveType(String saveType) { this.saveType = saveType; }
}
