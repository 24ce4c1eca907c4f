/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/** A settings file, from the working directory or else the classpath, under the caller's values. */
public class PropertiesConfigurator {
	private static Logger logger = Logger.getLogger(PropertiesConfigurator.class);
	private final String fileName;

	public PropertiesConfigurator(String fileName) {
		this.fileName = fileName;
	}

	public Map getMergeConfig(Map callerMap) {
		Map merged = new HashMap(load(fileName));
		if (callerMap != null)
			merged.putAll(callerMap);
		return merged;
	}

	static Properties load(String fileName) {
		Properties properties = new Properties();
		try {
			File file = new File(fileName);
			InputStream in = file.isFile() ? new FileInputStream(file)
					: PropertiesConfigurator.class.getClassLoader().getResourceAsStream(fileName);
			if (in == null) {
				logger.warn("No se encontro " + fileName);
			} else {
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			logger.error("Error leyendo " + fileName + ": " + e, e);
		}
		return properties;
	}
}
