package com.lc.ibps.bpmn.utils;

public class BpmPermissionUtil {
	public static void validatePermission(String taskId, String action, String userId) {
		throw new UnsupportedOperationException("task action permission check");
	}
}
