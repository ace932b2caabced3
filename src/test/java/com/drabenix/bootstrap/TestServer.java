package com.drabenix.bootstrap;

import com.drabenix.server.Server;
import com.drabenix.server.ServerFacadeFactory;
import com.drabenix.server.replication.redo.DocumentRedoLogReader;
import com.drabenix.server.workunit.Parameters;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.server.workunit.documents.io.MessageOutputStream;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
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

	/**
	 * Logs the shipped admin (admin/admin) on behind the licence check: clears the server's ready
	 * flag, which that check reads (in test code only, as the try harness does), and returns the
	 * session id.
	 */
	public static String logon() throws Exception {
		Field ready = Server.class.getDeclaredField("m_readyToServe");
		ready.setAccessible(true);
		ready.set(Server.getInstance(), false);
		Parameters logon = new Parameters();
		logon.setUserName("admin");
		logon.setUserPassword("admin");
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		ServerFacadeFactory.getServer().execute(new WorkUnit(4, "logon", "logon-" + System.nanoTime(), logon, null, response));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
		if (in.readInt() != SessionResponse.LOGON)
			throw new IllegalStateException("logon refused");
		return in.readUTF();
	}

	/**
	 * Sends the query as a client does (function 13) in the session and returns its result,
	 * serialized; throws IllegalStateException with the request's status when it reports one.
	 */
	public static String query(String sessionId, String text) throws Exception {
		Parameters parameters = new Parameters();
		parameters.setSessionId(sessionId);
		parameters.setStatement(text);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		WorkUnit workUnit = new WorkUnit(13, "query", "query-" + System.nanoTime(), parameters, null, response);
		ServerFacadeFactory.getServer().execute(workUnit);
		if (!workUnit.getStatus().isEmpty())
			throw new IllegalStateException(workUnit.getStatus().toString());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int kind = in.readInt(); kind != MessageOutputStream.END; kind = in.readInt()) {
			if (kind == MessageOutputStream.DATA) {
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				data.write(bytes);
			} else {
				for (int i = in.readInt(); i > 0; i--) {
					in.readUTF();
					in.readUTF();
				}
			}
		}
		UnsyncStringBuffer result = new UnsyncStringBuffer();
		new DocumentRedoLogReader(new OutputSequenceSerializer(null, result), new ByteArrayInputStream(data.toByteArray())).process();
		return result.toString();
	}
}
