package com.drabenix.bootstrap;

import com.drabenix.util.Home;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * A server on the native engine in a process of its own, started in its home (as an installed
 * server runs in its directory), for tests that need a second server or a server whose working
 * directory is its home. The process logs on behind the licence check and answers each query line
 * it reads with one result line; a line "!jms URL" binds an ActiveMQ connection factory for the
 * broker URL in its JNDI context, where the JMS vendor's connection factory finds its provider. A
 * restart binds it before the server starts, as a subscriber's receiver connects once it is ready.
 */
public final class ServerProcess implements AutoCloseable {
	private static final String RESULT = "=> ";
	private final Path m_home;
	private Process m_process;
	private PrintWriter m_in;
	private BufferedReader m_out;

	private ServerProcess(Path home) {
		m_home = home;
	}

	/** Starts a server process on the home. */
	public static ServerProcess start(Path home) throws IOException {
		ServerProcess server = new ServerProcess(home);
		server.launch(null);
		return server;
	}

	/**
	 * Stops the server and starts it again in its home, with the broker URL's connection factory
	 * bound before the start.
	 */
	public void restart(String broker) throws Exception {
		m_in.close();
		m_process.waitFor();
		launch(broker);
	}

	private void launch(String broker) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.security.manager=allow", "-Djava.library.path=" + new File("target/native").getAbsolutePath(),
			"-cp", System.getProperty("java.class.path"), ServerProcess.class.getName(), m_home.toString());
		if (broker != null)
			builder.command().add(broker);
		builder.directory(m_home.toFile()).redirectErrorStream(true);
		m_process = builder.start();
		m_in = new PrintWriter(m_process.getOutputStream(), true, StandardCharsets.UTF_8);
		m_out = new BufferedReader(new InputStreamReader(m_process.getInputStream(), StandardCharsets.UTF_8));
	}

	/** Sends a query (on one line) and returns its result line. */
	public String query(String statement) throws IOException {
		m_in.println(statement);
		for (String line = m_out.readLine(); line != null; line = m_out.readLine())
			if (line.startsWith(RESULT))
				return line.substring(RESULT.length());

		throw new IOException("the server process ended");
	}

	/** Ends the input: the process stops its server and exits; then its home is deleted. */
	public void close() throws Exception {
		m_in.close();
		m_process.waitFor();
		try (Stream<Path> paths = Files.walk(m_home)) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("tigerlogic.home", args[0]);
		System.setProperty("fsdb", "false");
		PrintStream out = System.out;
		if (args.length > 1)
			Home.getInitialContext().rebind("jms/TopicConnectionFactory", new ActiveMQConnectionFactory(args[1]));
		Bootstrap.startup();
		TestServer.behindLicenceCheck();
		String session = TestServer.logon("admin", "admin");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String result;
			if (line.startsWith("!jms ")) {
				Home.getInitialContext().rebind("jms/TopicConnectionFactory", new ActiveMQConnectionFactory(line.substring(5)));
				result = "bound";
			} else
				result = TestServer.query(session, line);
			out.println(RESULT + result.replace('\n', ' '));
			out.flush();
		}
		Bootstrap.shutdown();
		System.exit(0);
	}
}
