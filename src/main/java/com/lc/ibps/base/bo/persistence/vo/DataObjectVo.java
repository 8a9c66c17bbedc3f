/*
 * Immutable triple of a business-object key, a version and a data text, fixed by the constructor.
 * Any of the three may be null.
 */
package com.lc.ibps.base.bo.persistence.vo;

public class DataObjectVo {
	private final String boKey;
	private final Integer version;
	private final String data;

	public DataObjectVo(String boKey, Integer version, String data) {
		this.boKey = boKey;
		this.version = version;
		this.data = data;
	}

	public String getBoKey() {
		return boKey;
	}

	public Integer getVersion() {
		return version;
	}

	public String getData() {
		return data;
	}
}
