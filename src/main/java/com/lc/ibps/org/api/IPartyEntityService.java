package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

public interface IPartyEntityService {
	// Orgs, roles, positions and groups the user belongs to.
	APIResult<List<PartyEntityPo>> findByAccount(String account);

	/**
	 * Keyed by user id. BpmReceivedServiceImpl groups the result by partyType.
	 */
	APIResult<List<PartyEntityPo>> findByUserId(String userId);

	// an org, role, position or group by its id
	APIResult<PartyEntityPo> getById(String id);
}
