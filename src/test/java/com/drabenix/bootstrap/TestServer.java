package com.drabenix.bootstrap;

import com.drabenix.server.Server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Starts the server for a test on the file-system engine, from a copy of the shipped home (the
 * start rewrites some of its documents), and stops it again. The start can happen once per JVM:
 * it installs the URL stream handler factory and a security manager, and the home is fixed when
 * the server classes load.
 */
public final class TestServer {
	private static Path m_home;

	private TestServer() {
	}

	/** Starts the server on a new copy of home/ and returns that copy. */
	public static Path start() throws IOException {
		return start(null, null);
	}

	/**
	 * Starts the server on a new copy of home/ in which the document at the given path (relative
	 * to home, none if null) holds the given text, and returns that copy.
	 */
	public static Path start(String document, String text) throws IOException {
		m_home = Files.createTempDirectory("home");
		Path from = new File("home").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Iterator<Path> i = paths.iterator(); i.hasNext();) {
				Path source = i.next();
				Path target = m_home.resolve(from.relativize(source).toString());
				if (Files.isDirectory(source))
					Files.createDirectories(target);
				else
					Files.copy(source, target);
			}
		}
		if (document != null)
			Files.write(m_home.resolve(document), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		System.setProperty("tigerlogic.home", m_home.toString());
		System.setProperty("fsdb", "true");
		Bootstrap.startup();
		return m_home;
	}

	/** Stops the server and deletes the home copy. */
	public static void stop() throws IOException {
		Bootstrap.shutdown();
		try (Stream<Path> paths = Files.walk(m_home)) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** Whether the server reached ready. */
	public static boolean isReady() {
		return Server.getInstance().isServerReady();
	}
}
