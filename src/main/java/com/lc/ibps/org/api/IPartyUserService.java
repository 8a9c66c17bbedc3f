package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

public interface IPartyUserService {
	// Users of a party; type is org, orgManager, role, position, group or user/employee.
	APIResult<List<DefaultPartyUserPo>> findByParty(String id, String type);

	/**
	 * One user by id. PartyUserPo returns the inherited id as getUserId.
	 */
	APIResult<PartyUserPo> get(String userId);
}
