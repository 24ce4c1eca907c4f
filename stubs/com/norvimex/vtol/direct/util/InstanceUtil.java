/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.util;

import java.util.Map;

import org.apache.log4j.Logger;

/** Creates the classes named in the settings. */
public class InstanceUtil {
	private static Logger logger = Logger.getLogger(InstanceUtil.class);

	public static Object getInstance(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			logger.error("No se pudo crear " + className + ": " + e, e);
			return null;
		}
	}

	/** Through the (Map) constructor; null on any failure. */
	public static Object getInstance(String className, Map config) {
		try {
			return Class.forName(className).getConstructor(Map.class).newInstance(config);
		} catch (Throwable e) {
			logger.error("No se pudo crear " + className + ": " + e, e);
			return null;
		}
	}
}
