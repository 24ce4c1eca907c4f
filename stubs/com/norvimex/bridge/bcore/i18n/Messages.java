/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.bridge.bcore.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of the bundle "messages" on the classpath; a key with no text is answered with itself. */
public class Messages {
	public static String get(String key) {
		try {
			return ResourceBundle.getBundle("messages").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String get(String key, Object[] args) {
		return MessageFormat.format(get(key), args);
	}
}
