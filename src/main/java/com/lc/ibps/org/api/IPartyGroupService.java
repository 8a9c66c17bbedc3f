/*
 * Looks up the party groups a user belongs to, by user id.
 */
package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyGroupPo;

public interface IPartyGroupService {
	APIResult<List<PartyGroupPo>> findGroupByUserId(String userId);
}
