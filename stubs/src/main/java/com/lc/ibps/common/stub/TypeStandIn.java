// Stand-in for the platform's category (type) service: categories from type-data.json.
package com.lc.ibps.common.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.api.ITypeService;
import com.lc.ibps.common.cat.persistence.entity.TypePo;

@Service
public class TypeStandIn implements ITypeService {
	private final Map<String, JsonNode> types = new LinkedHashMap<>();

	public TypeStandIn() throws IOException {
		try (InputStream in = TypeStandIn.class.getResourceAsStream("/type-data.json")) {
			new ObjectMapper().readTree(in).path("types").forEach(t -> types.put(t.path("id").asText(), t));
		}
	}

	// an unknown id gives success with no data
	@Override
	public APIResult<TypePo> get(String typeId) {
		APIResult<TypePo> result = new APIResult<>();
		JsonNode t = typeId == null ? null : types.get(typeId);
		if (t != null) {
			TypePo po = new TypePo();
			po.setId(t.path("id").asText());
			po.setName(t.path("name").asText());
			po.setCategoryKey(t.path("categoryKey").asText());
			po.setParentId(t.path("parentId").asText());
			result.setData(po);
		}
		return result;
	}
}
