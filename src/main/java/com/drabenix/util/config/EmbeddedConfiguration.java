package com.drabenix.util.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration files of a server embedded in another application. They are not read from
 * the home directory but from the class path, under "config/" plus the file name, and kept in
 * memory once read.
 */
public final class EmbeddedConfiguration {

	private static final Map<String, String> m_configurations = new HashMap<String, String>();

	private EmbeddedConfiguration() {
	}

	/**
	 * The text of the named configuration file ("ConfigManager.xml", "plugins.xml"), or null when
	 * the class path does not hold it.
	 */
	public static synchronized String getConfiguration(String fileName) throws IOException {
		String text = m_configurations.get(fileName);
		if (text == null) {
			InputStream in = EmbeddedConfiguration.class.getClassLoader()
				.getResourceAsStream("config/" + fileName);
			if (in == null) {
				return null;
			}
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
			m_configurations.put(fileName, text);
		}
		return text;
	}
}
