/*
 * Base for persisted entities: a string id, plus JSON output of the whole object through
 * JacksonUtil.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

import com.lc.ibps.base.core.util.JacksonUtil;

public abstract class AbstractPo implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String toJsonString() {
		return JacksonUtil.toJsonString(this);
	}
}
