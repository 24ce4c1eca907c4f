/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.configurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads the POS settings file: the path given, or system property configurator.properties.file.path,
 * or user.dir + config.path + configurator.file.name (configurator.properties); the default file
 * falls back to the classpath.
 */
public class FileConfiguratorVtolDirect {
	private final PosConfiguratorVtolDirect configuration;

	public FileConfiguratorVtolDirect() throws IOException {
		String path = System.getProperty("configurator.properties.file.path");
		if (path == null || path.length() == 0) {
			String dir = System.getProperty("user.dir") + System.getProperty("config.path", "");
			String name = System.getProperty("configurator.file.name", "configurator.properties");
			File file = new File(dir, name);
			if (!file.isFile()) {
				InputStream in = getClass().getClassLoader().getResourceAsStream(name);
				if (in == null)
					throw new IOException("No se encontro " + file);
				configuration = read(in);
				return;
			}
			path = file.getPath();
		}
		configuration = read(new FileInputStream(path));
	}

	public FileConfiguratorVtolDirect(String path) throws IOException {
		configuration = read(new FileInputStream(path));
	}

	private static PosConfiguratorVtolDirect read(InputStream in) throws IOException {
		Properties properties = new Properties();
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return new PosConfiguratorVtolDirect(new HashMap(properties));
	}

	public PosConfiguratorVtolDirect getConfiguration() {
		return configuration;
	}
}
