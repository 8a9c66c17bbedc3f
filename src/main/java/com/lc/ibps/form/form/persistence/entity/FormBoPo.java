/*
 * Holds a form key together with a bo id and a bo code as three plain strings. The empty
 * constructor leaves them null, and the other sets them in the order formKey, boId, boCode.
 */
package com.lc.ibps.form.form.persistence.entity;

public class FormBoPo {
	private String formKey;
	private String boId;
	private String boCode;

	public FormBoPo() {
	}

	public FormBoPo(String formKey, String boId, String boCode) {
		this.formKey = formKey;
		this.boId = boId;
		this.boCode = boCode;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getBoId() {
		return boId;
	}

	public void setBoId(String boId) {
		this.boId = boId;
	}

	public String getBoCode() {
		return boCode;
	}

	public void setBoCode(String boCode) {
		this.boCode = boCode;
	}
}
