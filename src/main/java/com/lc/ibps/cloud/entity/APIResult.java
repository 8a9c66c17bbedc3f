/*
 * A generic response envelope with a state code, message, cause, data and optional extra
 * variables. State starts as the success code, so a result counts as successful until something
 * sets another state.
 */
package com.lc.ibps.cloud.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.api.base.constants.StateEnum;

public class APIResult<T> {
	private int state = StateEnum.SUCCESS.getCode();
	private String message;
	private String cause;
	private T data;
	private Map<String, Object> variables;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public void addVariable(String key, Object value) {
		// The map is created lazily, so getVariables returns null until the first addVariable or
		// setVariables; insertion order is kept.
		if (variables == null) {
			variables = new LinkedHashMap<>();
		}
		variables.put(key, value);
	}

	/**
	 * Derived from state and ignored by Jackson, so it is not written as an extra field.
	 */
	@JsonIgnore
	public boolean isSuccess() {
		return state == StateEnum.SUCCESS.getCode();
	}
}
