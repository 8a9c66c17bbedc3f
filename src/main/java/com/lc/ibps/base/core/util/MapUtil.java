package com.lc.ibps.base.core.util;

import java.util.Map;

@SuppressWarnings("rawtypes")
public final class MapUtil {
	private MapUtil() {
	}

	public static Object get(Map map, String key) {
		return map == null ? null : map.get(key);
	}

	/** def when the key is absent, nullDef when the key is present with a null value. */
	public static Object get(Map map, String key, Object def, Object nullDef) {
		// Example with {a=null}: get(m,"a","x","y") gives "y", and get(m,"b","x","y") gives "x".
		if (map == null || !map.containsKey(key)) {
			return def;
		}
		Object value = map.get(key);
		return value == null ? nullDef : value;
	}

	public static String getString(Map map, String key) {
		return getString(map, key, null);
	}

	public static String getString(Map map, String key, String def) {
		Object value = get(map, key);
		// A null value counts as absent. Other values go through toString.
		return value == null ? def : value.toString();
	}
}
