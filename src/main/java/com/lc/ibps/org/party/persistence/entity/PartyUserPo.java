/*
 * User record that implements the User interface with an account, a full name and a super flag
 * over AbstractPo.
 */
package com.lc.ibps.org.party.persistence.entity;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class PartyUserPo extends AbstractPo implements User {
	private static final long serialVersionUID = 1L;
	private String account;
	private String fullname;
	private boolean isSuper;

	@Override
	public String getUserId() {
		// The user id is the inherited record id, and BpmReceivedServiceImpl compares it with the
		// signed-in user to find org managers.
		return id;
	}

	@Override
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	@Override
	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	@Override
	public boolean isSuper() {
		return isSuper;
	}

	public void setSuper(boolean isSuper) {
		this.isSuper = isSuper;
	}
}
