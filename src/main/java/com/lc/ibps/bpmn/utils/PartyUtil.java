package com.lc.ibps.bpmn.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.lc.ibps.api.base.model.PartyEntity;

public class PartyUtil {
	public static List<String> partyToGroupId(List<PartyEntity> parties) {
		return parties.stream().map(PartyEntity::getId).collect(Collectors.toList());
	}

	// party type -> ids of the user's parties of that type, comma separated; "user" -> userId
	public static Map<String, String> convertGroupList(List<PartyEntity> parties, String userId) {
		Map<String, String> groups = new LinkedHashMap<>();
		groups.put("user", userId);
		for (PartyEntity party : parties) {
			groups.merge(party.getPartyType(), party.getId(), (a, b) -> a + "," + b);
		}
		return groups;
	}
}
