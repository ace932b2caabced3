package com.drabenix.bootstrap;

import com.drabenix.server.Server;
import com.drabenix.server.ServerFacadeFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.engine.DatabaseEngine;
import com.drabenix.server.replication.redo.DocumentRedoLogReader;
import com.drabenix.server.session.SessionFactory;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Starts the server for a test on the file-system engine (or the native store's stand-in), from a
 * copy of the shipped home (the start rewrites some of its documents), and stops it again. The start can happen once per JVM:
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

	/** Starts the server on the native engine on a new copy of home/ and returns that copy. */
	public static Path startNative() throws IOException {
		return start(null, null, false);
	}

	/**
	 * Starts the server on a new copy of home/ in which the document at the given path (relative
	 * to home, none if null) holds the given text, and returns that copy.
	 */
	public static Path start(String document, String text) throws IOException {
		return start(document, text, true);
	}

	private static Path start(String document, String text, boolean fsdb) throws IOException {
		m_home = copyHome();
		if (document != null)
			Files.write(m_home.resolve(document), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		System.setProperty("tigerlogic.home", m_home.toString());
		System.setProperty("fsdb", String.valueOf(fsdb));
		Bootstrap.startup();
		return m_home;
	}

	/** A new copy of home/. */
	public static Path copyHome() throws IOException {
		Path home = Files.createTempDirectory("home");
		Path from = new File("home").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Iterator<Path> i = paths.iterator(); i.hasNext();) {
				Path source = i.next();
				Path target = home.resolve(from.relativize(source).toString());
				if (Files.isDirectory(source))
					Files.createDirectories(target);
				else
					Files.copy(source, target);
			}
		}
		return home;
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
	 * Lets sessions begin behind the licence check (test code only):
	 * the server keeps its real state (ready), and only the database engine's
	 * checkRemainingLicenseTime is answered as passed, through a proxy over the engine that hands
	 * every other call to the real one.
	 */
	public static void behindLicenceCheck() throws ReflectiveOperationException {
		java.lang.reflect.Field field = Server.class.getDeclaredField("m_databaseEngine");
		field.setAccessible(true);
		Object engine = field.get(Server.getInstance());
		if (java.lang.reflect.Proxy.isProxyClass(engine.getClass()))
			return;
		field.set(Server.getInstance(), java.lang.reflect.Proxy.newProxyInstance(engine.getClass().getClassLoader(),
			new Class<?>[] { DatabaseEngine.class }, (proxy, method, arguments) -> {
				if (method.getName().equals("checkRemainingLicenseTime"))
					return null;
				try {
					return method.invoke(engine, arguments);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause();
				}
			}));
	}

	/** Binds a user session of the administrator to the thread, as a request does. */
	public static void bindAdminSession() throws Exception {
		RequestStateManager.beginWork(SessionFactory.createSystemSession());
		RequestStateManager.beginWork(SessionFactory.createUserSession("admin", "admin"));
	}

	/** Sends a logon work unit; the session id, or null if the logon was refused. */
	public static String logon(String user, String password) throws IOException {
		Parameters parameters = new Parameters();
		parameters.setUserName(user);
		parameters.setUserPassword(password);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		send(4, parameters, response);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
		return in.readInt() == SessionResponse.LOGON ? in.readUTF() : null;
	}

	/**
	 * Sends a query work unit in a session: the result as XML text, or the request's status (its
	 * messages) if it has one.
	 */
	public static String query(String session, String statement) throws Exception {
		return query(session, 13, statement);
	}

	/** As query(session, statement), sent as the function (26: a stored query by name). */
	public static String query(String session, int function, String statement) throws Exception {
		Parameters parameters = new Parameters();
		parameters.setSessionId(session);
		parameters.setStatement(statement);
		return query(parameters, function);
	}

	/** As query(session, function, statement), with the request's header as given. */
	public static String query(Parameters parameters, int function) throws Exception {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		WorkUnit workUnit = send(function, parameters, response);
		if (!workUnit.getStatus().isEmpty())
			return workUnit.getStatus().toString();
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
		UnsyncStringBuffer text = new UnsyncStringBuffer();
		new DocumentRedoLogReader(new OutputSequenceSerializer(null, text), new ByteArrayInputStream(data.toByteArray())).process();
		return text.toString();
	}

	/**
	 * Sends a work unit of a function that answers with one response (10 begin, 11 commit, 12
	 * rollback, 25 transaction parameters): the response's kind, the function's code on success.
	 */
	public static int request(int function, Parameters parameters) throws IOException {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		send(function, parameters, response);
		return new DataInputStream(new ByteArrayInputStream(response.toByteArray())).readInt();
	}

	/**
	 * Sends an XA participant call (50 start, 51 commit, 52 rollback, 53 end, 58 prepare, ...) in a
	 * session for the branch of the global id, with the XA flags: the request's status ("[]" when it
	 * succeeded).
	 */
	public static String xa(int function, String session, String globalId, int flags) throws IOException {
		Parameters parameters = new Parameters();
		parameters.setSessionId(session);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		WorkUnit workUnit = new WorkUnit(function, "f" + function, "f" + function + "-" + System.nanoTime(), parameters, null, response);
		workUnit.setXid(globalId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		workUnit.setFlags(flags);
		return execute(workUnit).getStatus().toString();
	}

	private static WorkUnit send(int function, Parameters parameters, ByteArrayOutputStream response) {
		return execute(new WorkUnit(function, "f" + function, "f" + function + "-" + System.nanoTime(), parameters, null, response));
	}

	private static WorkUnit execute(WorkUnit workUnit) {
		try {
			ServerFacadeFactory.getServer().execute(workUnit);
		} catch (Exception e) {
			// a failed request leaves its status on the unit and its error on the response
		}
		return workUnit;
	}
}
