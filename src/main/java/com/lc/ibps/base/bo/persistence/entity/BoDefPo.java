/*
 * Mutable definition record holding a code, a name, a version and the BoAttrPo named as its
 * primary-key attribute. pkAttr holds the attribute object itself, not its id. version is an
 * Integer, so an unset version is null rather than zero.
 */
package com.lc.ibps.base.bo.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class BoDefPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String code;
	private String name;
	private Integer version;
	private BoAttrPo pkAttr;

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

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public BoAttrPo getPkAttr() {
		return pkAttr;
	}

	public void setPkAttr(BoAttrPo pkAttr) {
		this.pkAttr = pkAttr;
	}
}
