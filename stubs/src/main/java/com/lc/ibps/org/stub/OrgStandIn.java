// Stand-in for the organisation server: users, orgs (with managers), roles, positions, groups and memberships
// from org-data.json; every lookup is computed from that data.
package com.lc.ibps.org.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyGroupService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyGroupPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

@Service
public class OrgStandIn implements IPartyUserService, IPartyEntityService, IPartyGroupService {
	private static final String[][] KINDS = { { "orgs", "org" }, { "roles", "role" }, { "positions", "position" }, { "groups", "group" } };
	private final Map<String, JsonNode> users = new LinkedHashMap<>();
	private final Map<String, PartyEntityPo> parties = new LinkedHashMap<>();
	private final Map<String, List<String>> managers = new LinkedHashMap<>();
	private final Map<String, List<String>> memberships = new LinkedHashMap<>();

	public OrgStandIn() throws IOException {
		JsonNode root;
		try (InputStream in = OrgStandIn.class.getResourceAsStream("/org-data.json")) {
			root = new ObjectMapper().readTree(in);
		}
		root.path("users").forEach(u -> users.put(u.path("id").asText(), u));
		for (String[] kind : KINDS) {
			for (JsonNode p : root.path(kind[0])) {
				String id = p.path("id").asText();
				parties.put(id, new PartyEntityPo(id, p.path("name").asText(), kind[1]));
				List<String> ms = new ArrayList<>();
				p.path("managers").forEach(m -> ms.add(m.asText()));
				managers.put(id, ms);
			}
		}
		root.path("memberships").fields().forEachRemaining(e -> {
			List<String> ids = new ArrayList<>();
			e.getValue().forEach(v -> ids.add(v.asText()));
			memberships.put(e.getKey(), ids);
		});
	}

	public PartyUserPo getByAccount(String account) {
		for (JsonNode u : users.values()) {
			if (u.path("account").asText().equals(account)) {
				return toUser(u, new PartyUserPo());
			}
		}
		return null;
	}

	private static <U extends PartyUserPo> U toUser(JsonNode u, U po) {
		po.setId(u.path("id").asText());
		po.setAccount(u.path("account").asText());
		po.setFullname(u.path("fullname").asText());
		po.setSuper(u.path("super").asBoolean());
		return po;
	}

	private List<PartyEntityPo> partiesOf(String userId) {
		List<PartyEntityPo> list = new ArrayList<>();
		for (String id : memberships.getOrDefault(userId, Collections.emptyList())) {
			if (parties.containsKey(id)) {
				list.add(parties.get(id));
			}
		}
		return list;
	}

	private static <T> APIResult<T> ok(T data) {
		APIResult<T> result = new APIResult<>();
		result.setData(data);
		return result;
	}

	@Override
	public APIResult<List<DefaultPartyUserPo>> findByParty(String id, String type) {
		List<DefaultPartyUserPo> list = new ArrayList<>();
		if ("user".equals(type) || "employee".equals(type)) {
			if (users.containsKey(id)) {
				list.add(toUser(users.get(id), new DefaultPartyUserPo()));
			}
		} else if ("orgManager".equals(type)) {
			for (String userId : managers.getOrDefault(id, Collections.emptyList())) {
				if (users.containsKey(userId)) {
					list.add(toUser(users.get(userId), new DefaultPartyUserPo()));
				}
			}
		} else {
			PartyEntityPo party = parties.get(id);
			if (party != null && (type == null || type.equals(party.getPartyType()))) {
				memberships.forEach((userId, ids) -> {
					if (ids.contains(id) && users.containsKey(userId)) {
						list.add(toUser(users.get(userId), new DefaultPartyUserPo()));
					}
				});
			}
		}
		return ok(list);
	}

	@Override
	public APIResult<PartyUserPo> get(String userId) {
		JsonNode u = userId == null ? null : users.get(userId);
		if (u == null) {
			APIResult<PartyUserPo> result = new APIResult<>();
			result.setState(StateEnum.ERROR.getCode());
			result.setCause("user not found: " + userId);
			return result;
		}
		return ok(toUser(u, new PartyUserPo()));
	}

	@Override
	public APIResult<List<PartyEntityPo>> findByAccount(String account) {
		PartyUserPo user = getByAccount(account);
		return ok(user == null ? new ArrayList<>() : partiesOf(user.getUserId()));
	}

	@Override
	public APIResult<List<PartyEntityPo>> findByUserId(String userId) {
		return ok(partiesOf(userId));
	}

	@Override
	public APIResult<PartyEntityPo> getById(String id) {
		return ok(parties.get(id));
	}

	@Override
	public APIResult<List<PartyGroupPo>> findGroupByUserId(String userId) {
		List<PartyGroupPo> list = new ArrayList<>();
		for (PartyEntityPo p : partiesOf(userId)) {
			if ("group".equals(p.getPartyType())) {
				list.add(new PartyGroupPo(p.getId(), p.getName()));
			}
		}
		return ok(list);
	}
}
