/*
 * Party record with a name and a party type string, exposed through the PartyEntity interface,
 * with its id inherited from AbstractPo.
 */
package com.lc.ibps.org.party.persistence.entity;

import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class PartyEntityPo extends AbstractPo implements PartyEntity {
	private static final long serialVersionUID = 1L;
	private String name;
	// org, role, position or group
	private String partyType;

	public PartyEntityPo() {
	}

	public PartyEntityPo(String id, String name, String partyType) {
		this.id = id;
		this.name = name;
		this.partyType = partyType;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getPartyType() {
		// BpmReceivedServiceImpl groups ids by this exact string and treats "org" specially, so
		// its values are compared case-sensitively.
		return partyType;
	}

	public void setPartyType(String partyType) {
		this.partyType = partyType;
	}
}
