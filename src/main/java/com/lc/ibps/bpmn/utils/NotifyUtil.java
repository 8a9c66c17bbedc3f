package com.lc.ibps.bpmn.utils;

public class NotifyUtil {
	public static String buildMessageTypeListString() {
		throw new UnsupportedOperationException("message type list");
	}
}
