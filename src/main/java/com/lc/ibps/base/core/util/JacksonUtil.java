/*
 * Converts between JSON text and Java objects, maps and lists through one static ObjectMapper
 * shared by all callers and threads. The readers treat null, blank text and the literal text null
 * as no input, and return null or a new empty collection without parsing. The mapper ignores
 * unknown properties, writes dates as text rather than numbers, and accepts single-quoted strings
 * and unquoted field names, so input like {a:'x'} parses.
 */
package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/** JSON helpers over one shared ObjectMapper; failures are thrown as UncheckedIOException. */
public final class JacksonUtil {
	/**
	 * findAndRegisterModules loads every Jackson module found on the classpath, so how types such
	 * as java.time values are handled depends on what is present.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
			.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
			.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

	private JacksonUtil() {
	}

	/**
	 * Returns the shared instance, so changing its configuration changes behaviour for every other
	 * caller.
	 */
	public static ObjectMapper getMapper() {
		return MAPPER;
	}

	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Blank or "null" gives null. */
	public static <T> T getDTO(String json, Class<T> type) {
		if (isBlank(json)) {
			return null;
		}
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Blank or "null" gives an empty (mutable) list. */
	public static <T> List<T> getDTOList(String json, Class<T> type) {
		if (isBlank(json)) {
			return new ArrayList<>();
		}
		try {
			List<T> list = MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, type));
			return list == null ? new ArrayList<>() : list;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Blank or "null" gives an empty (mutable) map. */
	public static Map<String, Object> toMap(String json) {
		if (isBlank(json)) {
			return new LinkedHashMap<>();
		}
		try {
			Map<String, Object> map = MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
			});
			return map == null ? new LinkedHashMap<>() : map;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Text of a top-level key of a JSON object (objects/arrays as JSON); null when absent or null. */
	public static String getString(String json, String key) {
		if (isBlank(json) || key == null) {
			return null;
		}
		// Throws UncheckedIOException on malformed JSON. On a JSON array or scalar, get(key)
		// returns null, so the method returns null.
		JsonNode node = readTree(json).get(key);
		if (node == null || node.isNull() || node.isMissingNode()) {
			return null;
		}
		// Scalars give their text, e.g. the number 12 gives "12" and true gives "true"; objects
		// and arrays give compact JSON such as {"a":1}.
		return node.isValueNode() ? node.asText() : node.toString();
	}

	public static boolean isEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	/** False for blank text and for JSON null, {} and []. */
	public static boolean isNotEmpty(String json) {
		if (isBlank(json)) {
			return false;
		}
		JsonNode node;
		try {
			node = MAPPER.readTree(json);
		} catch (IOException e) {
			// Text that does not parse as JSON counts as not empty.
			return true;
		}
		if (node == null || node.isNull() || node.isMissingNode()) {
			return false;
		}
		// A scalar such as 0 or "" is not empty; an object or array is empty only when it has no
		// members.
		return !node.isContainerNode() || node.size() > 0;
	}

	private static JsonNode readTree(String json) {
		try {
			return MAPPER.readTree(json);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static boolean isBlank(String json) {
		// Because the text is trimmed first, " null " is also treated as absent.
		return json == null || json.trim().isEmpty() || "null".equals(json.trim());
	}
}
