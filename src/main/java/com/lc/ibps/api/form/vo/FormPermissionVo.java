/*
 * Immutable holder of a form's source, key and user id, plus a string-to-string rights map. The
 * map is stored as given, so changes made through the caller's reference show up in getRights.
 */
package com.lc.ibps.api.form.vo;

import java.util.Map;

public class FormPermissionVo {
	private final String formSource;
	private final String userId;
	private final String formKey;
	private final Map<String, String> rights;

	public FormPermissionVo(String formSource, String userId, String formKey, Map<String, String> rights) {
		this.formSource = formSource;
		this.userId = userId;
		this.formKey = formKey;
		this.rights = rights;
	}

	public String getFormSource() {
		return formSource;
	}

	public String getUserId() {
		return userId;
	}

	public String getFormKey() {
		return formKey;
	}

	public Map<String, String> getRights() {
		return rights;
	}
}
