/*
 * ContextUtil.getContextVo copies the current user, access token and tenant id into one of these.
 * setContextVo on a pool thread makes it that thread's context and also gives its tenant id to
 * TenantContext.
 */
package com.lc.ibps.base.framework.persistence.entity;

import com.lc.ibps.api.base.model.User;

/** What a worker thread needs of the request's context */
public class ContextModelVo {
	private User user;
	private String accessToken;
	private String tenantId;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
