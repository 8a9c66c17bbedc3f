package com.lc.ibps.bpmn.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

public class BpmIdentityUtil {
	// node id -> chosen executors, from the nodeUsers JSON
	public static Map<String, List<BpmIdentity>> getBpmIdentity(String json) {
		if (StringUtil.isBlank(json)) {
			return new HashMap<>();
		}
		throw new UnsupportedOperationException("node users JSON");
	}
}
