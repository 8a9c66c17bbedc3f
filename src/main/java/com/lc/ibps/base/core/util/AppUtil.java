/*
 * Spring passes the context to setApplicationContext when it creates this component, and the
 * static methods then read beans and environment properties from that context. Any call made
 * before that point finds context null and throws NullPointerException.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** Beans and typed settings of the running application */
@Component
public class AppUtil implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return context;
	}

	public static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}

	/**
	 * Returns def when the key is missing; otherwise the property text is converted to type.
	 */
	public static <T> T getProperty(String key, Class<T> type, T def) {
		return context.getEnvironment().getProperty(key, type, def);
	}

	public static String getProperty(String key, String def) {
		return context.getEnvironment().getProperty(key, def);
	}
}
