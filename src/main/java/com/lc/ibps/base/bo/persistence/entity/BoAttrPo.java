/*
 * Persistent attribute with a code and a name, added to AbstractPo's base state.
 * JdbcRepository.column turns these fields into CODE_ and NAME_.
 */
package com.lc.ibps.base.bo.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class BoAttrPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
