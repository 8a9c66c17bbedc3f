/*
 * Read-only view of a user's id, account, full name and super-user flag.
 */
package com.lc.ibps.api.base.model;

public interface User {
	String getUserId();

	String getAccount();

	String getFullname();

	boolean isSuper();
}
