package com.lc.ibps.base.core.util;

import org.springframework.core.convert.support.DefaultConversionService;

public final class ConvertUtil {
	private ConvertUtil() {
	}

	/** Converts value to type with Spring's conversions (String -> Boolean/Integer/Long...); null stays null. */
	public static Object convertValueIfNecessary(Object value, Class<?> type) {
		// A value that already has the right type is returned as it is. A value that cannot be
		// converted throws Spring's conversion exception.
		if (value == null || type == null || type.isInstance(value)) {
			return value;
		}
		return DefaultConversionService.getSharedInstance().convert(value, type);
	}
}
