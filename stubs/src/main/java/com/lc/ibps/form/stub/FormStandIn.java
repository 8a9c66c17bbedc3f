// Stand-in for the form server: business-object definitions and forms from form-data.json, business data as
// JSON rows in its own table stub_bo_data, field permissions computed from each form's seed rights.
package com.lc.ibps.form.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoAttrPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;

@Service
public class FormStandIn implements IFormDefService, IBoDefService, IBoInstanceService, IFormRightsMgrService {
	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, JsonNode> boDefs = new LinkedHashMap<>();
	private final Map<String, JsonNode> forms = new LinkedHashMap<>();
	private final JdbcTemplate jdbcTemplate;

	public FormStandIn(JdbcTemplate jdbcTemplate) throws IOException {
		this.jdbcTemplate = jdbcTemplate;
		JsonNode root;
		try (InputStream in = FormStandIn.class.getResourceAsStream("/form-data.json")) {
			root = mapper.readTree(in);
		}
		root.path("boDefs").forEach(b -> boDefs.put(b.path("id").asText(), b));
		root.path("forms").forEach(f -> forms.put(f.path("key").asText(), f));
	}

	@PostConstruct
	public void createTable() {
		jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS stub_bo_data (ID_ VARCHAR(64) PRIMARY KEY, BO_CODE_ VARCHAR(64), DATA_ CLOB)");
	}

	private static <T> APIResult<T> ok(T data) {
		APIResult<T> result = new APIResult<>();
		result.setData(data);
		return result;
	}

	private static <T> APIResult<T> fail(String cause) {
		APIResult<T> result = new APIResult<>();
		result.setState(StateEnum.ERROR.getCode());
		result.setMessage(cause);
		result.setCause(cause);
		return result;
	}

	// by code; a given version must match when the code has that version, else the highest version
	private JsonNode boByCode(String code, Integer version) {
		JsonNode found = null;
		for (JsonNode b : boDefs.values()) {
			if (b.path("code").asText().equals(code)) {
				if (version != null && b.path("version").asInt() == version) {
					return b;
				}
				if (found == null || b.path("version").asInt() > found.path("version").asInt()) {
					found = b;
				}
			}
		}
		return found;
	}

	private static BoDefPo toPo(JsonNode b) {
		BoDefPo po = new BoDefPo();
		po.setId(b.path("id").asText());
		po.setCode(b.path("code").asText());
		po.setName(b.path("name").asText());
		po.setVersion(b.path("version").asInt());
		BoAttrPo pk = new BoAttrPo();
		pk.setCode(b.path("pk").asText("id"));
		po.setPkAttr(pk);
		return po;
	}

	private static DataObjectModel model(JsonNode b, String id, String data) {
		DataObjectModel model = new DataObjectModel();
		model.setBoDef(toPo(b));
		model.setDefId(b.path("id").asText());
		model.setVersion(b.path("version").asInt());
		model.setId(id);
		model.setData(data);
		return model;
	}

	private ObjectNode parse(String json) {
		try {
			JsonNode node = json == null || json.isBlank() ? null : mapper.readTree(json);
			return node instanceof ObjectNode ? (ObjectNode) node : mapper.createObjectNode();
		} catch (IOException e) {
			throw new IllegalArgumentException("business data is not a JSON object: " + e.getMessage(), e);
		}
	}

	private static String text(JsonNode data, String field) {
		JsonNode v = data.get(field);
		return v == null || v.isNull() ? "" : v.asText();
	}

	@Override
	public APIResult<BoDefPo> get(String id) {
		JsonNode b = id == null ? null : boDefs.get(id);
		return b == null ? fail("business object not found: " + id) : ok(toPo(b));
	}

	@Override
	public APIResult<BoDefPo> getByCode(String code) {
		JsonNode b = boByCode(code, null);
		return b == null ? fail("business object not found: " + code) : ok(toPo(b));
	}

	@Override
	public APIResult<BoDefPo> getByFormKey(String formKey) {
		JsonNode f = formKey == null ? null : forms.get(formKey);
		return f == null ? fail("form not found: " + formKey) : getByCode(f.path("boCode").asText());
	}

	@Override
	public APIResult<String> manage(String defId) {
		JsonNode b = defId == null ? null : boDefs.get(defId);
		return b == null ? fail("business object not found: " + defId) : ok(b.toString());
	}

	@Override
	public APIResult<String> getFormDataByFormKey(String formKey) {
		JsonNode f = formKey == null ? null : forms.get(formKey);
		return f == null ? fail("form not found: " + formKey) : ok(f.toString());
	}

	@Override
	public APIResult<FormBoPo> getFormBoByFormKey(String formKey) {
		JsonNode f = formKey == null ? null : forms.get(formKey);
		JsonNode b = f == null ? null : boByCode(f.path("boCode").asText(), null);
		return b == null ? fail("form not found: " + formKey) : ok(new FormBoPo(formKey, b.path("id").asText(), b.path("code").asText()));
	}

	// no id gives an empty record; an id without a row fails
	@Override
	public APIResult<DataObjectModel> getDataObject(String saveType, String id, String boCode, Integer version) {
		JsonNode b = boByCode(boCode, version);
		if (b == null) {
			return fail("business object not found: " + boCode);
		}
		String data = "{}";
		if (id != null && !id.isBlank()) {
			List<String> rows = jdbcTemplate.queryForList("SELECT DATA_ FROM stub_bo_data WHERE ID_ = ?", String.class, id);
			if (rows.isEmpty()) {
				return fail("business data not found: " + id);
			}
			data = rows.get(0);
		}
		return ok(model(b, id, data));
	}

	@Override
	public APIResult<DataObjectModel> createDataObject(DataObjectVo vo) {
		JsonNode b = boByCode(vo.getBoKey(), vo.getVersion());
		if (b == null) {
			return fail("business object not found: " + vo.getBoKey());
		}
		ObjectNode data = parse(vo.getData());
		String id = text(data, b.path("pk").asText("id"));
		return ok(model(b, id.isEmpty() ? null : id, data.toString()));
	}

	@Override
	public APIResult<String> mergeDataObject(DataObjectModel dataObject) {
		JsonNode b = dataObject.getDefId() != null ? boDefs.get(dataObject.getDefId()) : null;
		if (b == null && dataObject.getBoDef() != null) {
			b = boByCode(dataObject.getBoDef().getCode(), dataObject.getBoDef().getVersion());
		}
		if (b == null) {
			return fail("business object not found: " + dataObject.getDefId());
		}
		ObjectNode data = parse(dataObject.getData());
		data.setAll(parse(dataObject.getNewData()));
		String pk = b.path("pk").asText("id");
		String id = text(data, pk);
		if (id.isEmpty()) {
			id = dataObject.getId() == null || dataObject.getId().isBlank() ? UniqueIdUtil.getId() : dataObject.getId();
		}
		data.put(pk, id);
		String json = data.toString();
		if (jdbcTemplate.update("UPDATE stub_bo_data SET BO_CODE_ = ?, DATA_ = ? WHERE ID_ = ?", b.path("code").asText(), json, id) == 0) {
			jdbcTemplate.update("INSERT INTO stub_bo_data (ID_, BO_CODE_, DATA_) VALUES (?, ?, ?)", id, b.path("code").asText(), json);
		}
		dataObject.setId(id);
		dataObject.setData(json);
		return ok(id);
	}

	// {"fields": {field: edit|read|hide|required}}: the form's rights, then the rights of the node, then of flowKey.nodeId
	@Override
	public APIResult<String> getPermission2(FormPermissionVo vo) {
		JsonNode f = vo.getFormKey() == null ? null : forms.get(vo.getFormKey());
		if (f == null) {
			return fail("form not found: " + vo.getFormKey());
		}
		JsonNode b = boByCode(f.path("boCode").asText(), null);
		ObjectNode fields = mapper.createObjectNode();
		if (b != null) {
			b.path("fields").forEach(a -> {
				if (!a.path("code").asText().equals(b.path("pk").asText())) {
					fields.put(a.path("code").asText(), "edit");
				}
			});
		}
		JsonNode rights = f.path("rights");
		Map<String, String> ctx = vo.getRights();
		String nodeId = ctx == null ? null : ctx.get("nodeId");
		for (JsonNode node : new JsonNode[] { rights.path("fields"), rights.path("nodes").path(String.valueOf(nodeId)),
				rights.path("nodes").path(ctx == null ? "" : ctx.get("flowKey") + "." + nodeId) }) {
			if (node instanceof ObjectNode) {
				fields.setAll((ObjectNode) node);
			}
		}
		ObjectNode result = mapper.createObjectNode();
		result.set("fields", fields);
		return ok(result.toString());
	}
}
