/*
 * Base for integration tests that boot the whole Spring application against an in-memory H2
 * database in MySQL mode and drive it through MockMvc. DB_CLOSE_DELAY=-1 keeps that database alive
 * between connections. Subclasses post as a named account, read the JSON reply as a map, and check
 * stored rows through the shared JdbcTemplate.
 */
package com.lc.ibps;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.lc.ibps.base.core.util.JacksonUtil;

/** The application as it starts, on an in-memory database, called over HTTP */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:bpm;MODE=MySQL;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
public abstract class AppTestBase {
	@Autowired
	protected MockMvc mvc;
	@Autowired
	protected JdbcTemplate jdbc;

	/** posts as the given account, with a JSON body or request parameters (name, value, ...) */
	protected Map<String, Object> call(String account, String path, String json, String... params) throws Exception {
		// The account travels in the X-User-Account header, and every call is a POST whatever the
		// path.
		MockHttpServletRequestBuilder req = post(path).header("X-User-Account", account);
		if (json != null) {
			req.contentType(MediaType.APPLICATION_JSON).content(json);
		}
		// params are read as name, value pairs, so ("ids", "a", "ids", "b") adds ids twice, while
		// an odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		String body = mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		return JacksonUtil.toMap(body);
	}

	protected int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}
}
