/*
 * Keeps one ContextModelVo per thread and reads the user and token from it. getContextVo takes a
 * snapshot of this thread's user, token and tenant id, and setContextVo installs such a snapshot
 * on another thread. cleanAll removes it all, so a pooled thread does not carry the context into
 * its next task.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.db.jdbc.JdbcRepository;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;

/** The signed-in user of the current request or worker thread; cleanAll also drops the thread's action commands and repository flags */
public final class ContextUtil {
	/**
	 * withInitial means get() never returns null, so the getters need no null check on the context
	 * itself.
	 */
	private static final ThreadLocal<ContextModelVo> CONTEXT = ThreadLocal.withInitial(ContextModelVo::new);

	private ContextUtil() {
	}

	public static User getCurrentUser() {
		return CONTEXT.get().getUser();
	}

	public static void setCurrentUser(User user) {
		CONTEXT.get().setUser(user);
	}

	public static String getCurrentUserId() {
		User user = getCurrentUser();
		return user == null ? null : user.getUserId();
	}

	public static boolean isSuper() {
		User user = getCurrentUser();
		return user != null && user.isSuper();
	}

	public static String getCurrentAccessToken() {
		return CONTEXT.get().getAccessToken();
	}

	public static void setCurrentAccessToken(String token) {
		CONTEXT.get().setAccessToken(token);
	}

	/** a copy to hand to a worker thread */
	public static ContextModelVo getContextVo() {
		// A new object each time, so the worker's later setters do not change the caller's
		// context; the User object itself is shared.
		ContextModelVo vo = new ContextModelVo();
		vo.setUser(getCurrentUser());
		vo.setAccessToken(getCurrentAccessToken());
		vo.setTenantId(TenantContext.getCurrentTenantId());
		return vo;
	}

	public static void setContextVo(ContextModelVo vo) {
		// A null snapshot gives an empty context and sets the tenant id to null, instead of
		// keeping the thread's earlier values.
		CONTEXT.set(vo == null ? new ContextModelVo() : vo);
		TenantContext.setTenantId(vo == null ? null : vo.getTenantId());
	}

	public static void cleanAll() {
		// remove rather than set, so the next get() on this thread starts from a new empty
		// context.
		CONTEXT.remove();
		TenantContext.clear();
		BpmnContextUtil.clean();
		JdbcRepository.clearFlags();
	}
}
