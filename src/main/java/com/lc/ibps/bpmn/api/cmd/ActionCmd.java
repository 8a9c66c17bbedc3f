/*
 * Mutable carrier for one workflow action: instance, user and tenant identifiers, the action and
 * jump choices as strings, a version number, two separate variable maps, and the caller's request
 * attributes and MDC map. Both variable maps start empty, and their getters hand out the live
 * maps, so editing a returned map changes the command.
 */
package com.lc.ibps.bpmn.api.cmd;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.request.ServletRequestAttributes;

/** Fields shared by the start and the task-finish commands. */
public abstract class ActionCmd {
	private String instId;
	private String actionName;
	private String businessKey;
	private String busData;
	private String dataMode;
	private String destination;
	private String jumpType;
	private String nodeUsers;
	private String optIp;
	private String curUser;
	private String curUserName;
	private String tenantId;
	/**
	 * A primitive, so an unset command reports 0 rather than null.
	 */
	private int version;
	/**
	 * Never null through this class: it is set here and replaced by a fresh map in setVariables,
	 * even for null input.
	 */
	private Map<String, Object> variables = new HashMap<String, Object>();
	/**
	 * Has no bulk setter: entries enter only through addTransitVars or the returned map, and a
	 * name here is independent of the same name in variables.
	 */
	private Map<String, Object> transitVars = new HashMap<String, Object>();
	private ServletRequestAttributes servletRequestAttributes;
	/**
	 * Starts null, and setMDC stores the given map by reference, so later changes to the caller's
	 * map show through getMDC.
	 */
	private Map<String, String> mdc;

	/**
	 * Returns null both for an absent name and for a name stored with a null value.
	 */
	public Object getVariable(String name) { return variables.get(name); }
	public void addVariable(String name, Object value) { variables.put(name, value); }
	public Map<String, Object> getVariables() { return variables; }
	/** copied, so later additions never touch the caller's map */
	public void setVariables(Map<String, Object> variables) {
		// Replacing rather than clearing detaches any map handed out earlier by getVariables, so
		// that map stops reflecting this command.
		this.variables = new HashMap<String, Object>();
		if (variables != null) this.variables.putAll(variables);
	}
	public Object getTransitVars(String name) { return transitVars.get(name); }
	public void addTransitVars(String name, Object value) { transitVars.put(name, value); }
	public Map<String, Object> getTransitVars() { return transitVars; }

	public String getInstId() { return instId; }
	public void setInstId(String instId) { this.instId = instId; }
	public String getActionName() { return actionName; }
	public void setActionName(String actionName) { this.actionName = actionName; }
	public String getBusinessKey() { return businessKey; }
	public void setBusinessKey(String businessKey) { this.businessKey = businessKey; }
	public String getBusData() { return busData; }
	public void setBusData(String busData) { this.busData = busData; }
	public String getDataMode() { return dataMode; }
	public void setDataMode(String dataMode) { this.dataMode = dataMode; }
	public String getDestination() { return destination; }
	public void setDestination(String destination) { this.destination = destination; }
	public String getJumpType() { return jumpType; }
	public void setJumpType(String jumpType) { this.jumpType = jumpType; }
	public String getNodeUsers() { return nodeUsers; }
	public void setNodeUsers(String nodeUsers) { this.nodeUsers = nodeUsers; }
	public String getOptIp() { return optIp; }
	public void setOptIp(String optIp) { this.optIp = optIp; }
	public String getCurUser() { return curUser; }
	public void setCurUser(String curUser) { this.curUser = curUser; }
	public String getCurUserName() { return curUserName; }
	public void setCurUserName(String curUserName) { this.curUserName = curUserName; }
	public String getTenantId() { return tenantId; }
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	public ServletRequestAttributes getServletRequestAttributes() { return servletRequestAttributes; }
	public void setServletRequestAttributes(ServletRequestAttributes attributes) { this.servletRequestAttributes = attributes; }
	public Map<String, String> getMDC() { return mdc; }
	public void setMDC(Map<String, String> mdc) { this.mdc = mdc; }
}
