package com.drabenix.server.log;

import com.drabenix.util.Home;
import com.drabenix.util.nlog.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts, for a test, what the server's start sets up before anything logs: JNDI from the shipped
 * ConfigManager.xml and the log manager, on a new home of its own (the logs are written there).
 * Once per JVM, as in the server.
 */
public final class TestLogHome {
	private static Path m_home;

	private TestLogHome() {
	}

	/** Starts JNDI and the log manager on a new home, unless started already; returns the home. */
	public static synchronized Path start() throws Exception {
		if (m_home == null) {
			Path home = Files.createTempDirectory("home");
			Files.createDirectories(home.resolve("config"));
			Files.copy(Paths.get("home/config/ConfigManager.xml"), home.resolve("config/ConfigManager.xml"));
			System.setProperty(Home.HOME_PROPERTY, home.toString());
			Home.startup("ConfigManager.xml");
			LogManager.createInstance(LogManagerContextImpl.getInstance());
			m_home = home;
		}
		return m_home;
	}

	/** Reads a log through its log: URL, as the log queriable does. */
	public static String read(String logURL) throws IOException {
		try (InputStream in = new URL(null, logURL, new LogURLStreamHandler()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
