package com.lc.ibps.base.saas.context;

/** Single tenant: holds what callers set for the thread and nothing more */
public final class TenantContext {
	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();
	private static final ThreadLocal<String> TENANT_TOKEN = new ThreadLocal<>();

	private TenantContext() {
	}

	public static String getCurrentTenantId() {
		return TENANT_ID.get();
	}

	/**
	 * Values are per thread. Worker threads get the tenant id only through
	 * ContextUtil.setContextVo.
	 */
	public static void setTenantId(String tenantId) {
		TENANT_ID.set(tenantId);
	}

	public static void setTenantToken(String token) {
		TENANT_TOKEN.set(token);
	}

	public static void clear() {
		// remove rather than set(null), so a pooled thread keeps no entry.
		TENANT_ID.remove();
		TENANT_TOKEN.remove();
	}
}
