/*
 * Turns a list of identities into a list of user maps in which each user appears once. A user-type
 * identity is taken as it is. Any other identity is expanded into its member users through
 * partyUserService.findByParty, using the identity's id and group type. Entries are keyed by user
 * id in a LinkedHashMap, so the first occurrence fixes both the name and the position in the
 * result. A failed party lookup aborts the whole call.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;

/** The users behind identities (parties expanded through the org server), once each: {id, name, type: user} */
@Service
public class BpmIdentityExtractServiceImpl implements BpmIdentityExtractService {
	@Autowired
	@Lazy
	private IPartyUserService partyUserService;

	@Override
	public List<Map<String, String>> extractUser(List<BpmIdentity> identities) {
		// Keyed by user id. Insertion order is kept, so the output follows the order in which
		// users are first seen.
		Map<String, Map<String, String>> users = new LinkedHashMap<>();
		for (BpmIdentity identity : identities) {
			if (BpmIdentity.TYPE_USER.equals(identity.getType())) {
				put(users, identity.getId(), identity.getName());
				continue;
			}
			APIResult<List<DefaultPartyUserPo>> result = partyUserService.findByParty(identity.getId(), identity.getGroupType());
			// One failing lookup throws, carrying the result's state and cause, and no partial
			// list is returned.
			if (!result.isSuccess()) {
				throw new NotRequiredI18nException(result.getState(), result.getCause());
			}
			for (DefaultPartyUserPo user : result.getData()) {
				put(users, user.getUserId(), user.getFullname());
			}
		}
		return new ArrayList<>(users.values());
	}

	private static void put(Map<String, Map<String, String>> users, String id, String name) {
		Map<String, String> user = new LinkedHashMap<>();
		user.put("id", id);
		user.put("name", name);
		user.put("type", BpmIdentity.TYPE_USER);
		// A later duplicate is ignored. If a user is listed directly and then again through a
		// role, the direct entry's name is kept.
		users.putIfAbsent(id, user);
	}
}
