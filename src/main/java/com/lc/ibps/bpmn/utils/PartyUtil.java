package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

public class PartyUtil {
	public static List<String> partyToGroupId(List<PartyEntity> parties) {
		// parties must not be null. Order and duplicates are kept.
		return parties.stream().map(PartyEntity::getId).collect(Collectors.toList());
	}

	// ids of the user's parties (orgs, roles, positions, groups) from the org server; none when it fails
	public static List<String> getPartyIds(String userId) {
		APIResult<List<PartyEntityPo>> result = AppUtil.getBean(IPartyEntityService.class).findByUserId(userId);
		// A failed call or missing data gives an empty list that can be modified, so the user
		// counts as having no party rather than causing an error.
		return result.isSuccess() && result.getData() != null ? partyToGroupId(new ArrayList<>(result.getData())) : new ArrayList<>();
	}

	// the user's full name from the org server, else the id
	public static String getUserName(String userId) {
		APIResult<PartyUserPo> result = AppUtil.getBean(IPartyUserService.class).get(userId);
		// getUserName and getPartyName never throw on a failed lookup; they fall back to the id
		// they were given.
		return result.isSuccess() && result.getData() != null ? result.getData().getFullname() : userId;
	}

	// the name of an org, role, position or group from the org server, else the id
	public static String getPartyName(String id) {
		APIResult<PartyEntityPo> result = AppUtil.getBean(IPartyEntityService.class).getById(id);
		return result.isSuccess() && result.getData() != null ? result.getData().getName() : id;
	}

	// party type -> ids of the user's parties of that type, comma separated; "user" -> userId
	public static Map<String, String> convertGroupList(List<PartyEntity> parties, String userId) {
		Map<String, String> groups = new LinkedHashMap<>();
		// "user" is put first, so it leads the map. A party whose type is "user" would be appended
		// after the user id.
		groups.put("user", userId);
		for (PartyEntity party : parties) {
			// Two parties of one type with ids 1 and 2 give that type -> "1,2". Types appear in
			// the order first seen.
			groups.merge(party.getPartyType(), party.getId(), (a, b) -> a + "," + b);
		}
		return groups;
	}
}
