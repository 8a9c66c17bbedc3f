/*
 * Loads the messages bundle once, when the class is loaded, for the default locale. Arguments are
 * filled in with MessageFormat, so placeholders {0}, {1} and so on receive them.
 */
package com.lc.ibps.base.core.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts from messages.properties; a missing key gives the key itself */
public final class I18nUtil {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

	private I18nUtil() {
	}

	public static String getMessage(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getMessage(String key, Object... args) {
		// With no arguments the text is returned unchanged, so MessageFormat never consumes
		// apostrophes in it.
		return args == null || args.length == 0 ? getMessage(key) : MessageFormat.format(getMessage(key), args);
	}
}
