/*
 * Group record holding only a name on top of AbstractPo; the two-argument constructor writes the
 * inherited id field directly alongside the name.
 */
package com.lc.ibps.org.party.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class PartyGroupPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String name;

	public PartyGroupPo() {
	}

	public PartyGroupPo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
