package com.drabenix.server.replication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.drabenix.bootstrap.ServerProcess;
import com.drabenix.bootstrap.TestServer;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.replication.redo.header.PartialUpdateRedoHeader;
import com.drabenix.server.replication.redo.io.RedoLog;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.transaction.ReplicationTransactionHandler;
import com.drabenix.util.nio.NativeByteBuffer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.Test;

/**
 * Replication (xdms:modules:replication) between two servers on the native engine, each a process
 * in its own home, behind the licence check, with an ActiveMQ broker of the test as JMS provider:
 * the SonicMQ vendor the configuration names connects through the connection factory bound in each
 * server's JNDI context. A publisher's change goes through its redo log onto the relationship's
 * topic; the subscriber refuses changes of its own and, started as subscriber, applies the
 * publisher's (its JMS client id is its store's server name and the relationship id, so the two
 * servers on one host need stores of their own names). A dropped full-text index is dropped on the
 * subscriber too.
 */
public class ReplicationJobsTest {
	private static final String MODULE = "import module namespace r = 'xdms:modules:replication'; ";
	private static final String BACKUP = "import module namespace b = 'xdms:data-sources:root:backup-restore'; ";
	private static final String FULL_TEXT = "import module namespace ft = 'xdms:data-sources:root:fulltext'; ";

	@Test
	public void subscriberAppliesThePublishersChanges() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		try (ServerProcess publisher = ServerProcess.start(TestServer.copyHome());
				ServerProcess subscriber = ServerProcess.start(TestServer.copyHome())) {
			assertEquals("WebSphereMQ SonicMQ OpenJMS", publisher.query(MODULE + "r:get-supported-jms-vendors()/*/string()"));
			enable(publisher, "publisher", connector);
			String relationship = publisher.query(MODULE + "r:get-relationship-name()");
			assertEquals("true", subscriber.query(MODULE + "r:set-relationship-name('" + relationship + "')"));
			enable(subscriber, "subscriber", connector);
			assertEquals("SonicMQ 127.0.0.1 true", subscriber.query(MODULE + "for $c in r:get-replication-configuration()"
				+ " return ($c//*:vendor/string(), $c//*:host/string(), ends-with(r:get-client-id(), '" + relationship + "'))"));
			assertEquals("[The system is in read-only mode.]", subscriber.query("fn:put(<x/>, 'xquery://modules/x')"));
			subscriber.restart(connector.getPublishableConnectString());
			await(subscriber, MODULE + "string(r:get-replication-status()/@connection)", "active");

			publisher.query("tig:create-database('db', ''), tig:create-collection('root', 'c', 'db', '', ())");
			publisher.query("fn:put(<a><b>1</b><c/></a>, 'tig:///db/c/d')");
			publisher.query("delete node doc('tig:///db/c/d')/a/c");
			publisher.query("replace value of node doc('tig:///db/c/d')/a/b with '2'");
			await(subscriber, "doc('tig:///db/c/d')", "<a><b>2</b></a>");

			ActiveMQTopic topic = new ActiveMQTopic(relationship);
			long sent = broker.getDestination(topic).getDestinationStatistics().getEnqueues().getCount();
			assertEquals("bk1", publisher.query(BACKUP
				+ "string(b:backup-create('bk1', '', 'backup', 'tig:///admin/pathalias')//*:name)"));
			for (int i = 0; i < 50 && broker.getDestination(topic).getDestinationStatistics().getEnqueues().getCount() == sent; i++)
				Thread.sleep(100);
			assertEquals(sent + 1, broker.getDestination(topic).getDestinationStatistics().getEnqueues().getCount());
			await(subscriber, BACKUP + "string-join(b:backup-list()//(*:name, *:uri), ' ')", "bk1 tig:///admin/pathalias");
			publisher.query("fn:put(<e/>, 'tig:///db/c/e')");
			await(subscriber, "doc('tig:///db/c/e')", "<e/>");
			assertEquals("true", publisher.query(BACKUP + "b:backup-alter('bk1', 'altered', 'backup')"));
			publisher.query("fn:put(<f/>, 'tig:///db/c/f')");
			await(subscriber, "doc('tig:///db/c/f')", "<f/>");
			assertEquals("altered tig:///admin/pathalias", subscriber.query(BACKUP + "string-join(b:backup-list()//(*:description, *:uri), ' ')"));
			assertEquals("true", publisher.query(BACKUP + "b:backup-drop('bk1')"));
			publisher.query("fn:put(<h/>, 'tig:///db/c/h')");
			await(subscriber, "doc('tig:///db/c/h')", "<h/>");
			assertEquals("", subscriber.query(BACKUP + "string-join(b:backup-list()//*:name, ' ')"));

			assertEquals("true", publisher.query(FULL_TEXT + "ft:create-index('tig:///db/c')"));
			await(subscriber, FULL_TEXT + "ft:has-index('tig:///db/c')", "true");
			assertEquals("true", publisher.query(FULL_TEXT + "ft:drop-index('tig:///db/c')"));
			publisher.query("fn:put(<g/>, 'tig:///db/c/g')");
			await(subscriber, "doc('tig:///db/c/g')", "<g/>");
			assertEquals("false", subscriber.query(FULL_TEXT + "ft:has-index('tig:///db/c')"));
		} finally {
			broker.stop();
		}
	}

	/** A publisher's redo image lists its rolled redo files by their index, tlredo__10 after tlredo__9. */
	@Test
	public void redoImageListsRolledFilesInTheirOrder() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		Path home = TestServer.copyHome();
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i <= 10; i++) {
			Files.write(home.resolve("redo/tlredo__" + i + ".log"), new byte[RedoLog.HEADER_RESERVED]);
			expected.append("tlredo__").append(i).append(".log ");
		}
		try (ServerProcess publisher = ServerProcess.start(home)) {
			enable(publisher, "publisher", connector);
			assertEquals(expected + "tlredo.log", publisher.query(MODULE
				+ "string-join(r:retrieve-redolog-file()/tokenize(document-uri(.), '/')[last()], ' ')"));
		} finally {
			broker.stop();
		}
	}

	/** A partial update of a byte buffer logs the bytes the buffer holds, not its whole array. */
	@Test
	public void partialUpdateHeaderLogsTheUsedBytesOfAByteBuffer() throws Exception {
		PartialUpdateRedoHeader header = new PartialUpdateRedoHeader();
		header.setNativeBufferData(new NativeByteBuffer(64).appendByte((byte)7).appendByte((byte)8));
		PartialUpdateRedoHeader read = new PartialUpdateRedoHeader();
		byte[] written = header.getContextToWrite();
		read.setContextFromRead(written, 0, written.length);
		assertArrayEquals(new byte[] { 7, 8 }, read.getPartialUpdateData());
	}

	/**
	 * Two threads in replication transactions at once (as two message processor threads are): each
	 * gets its own session back on commit.
	 */
	@Test
	public void replicationTransactionRestoresTheSessionOfItsThread() throws Exception {
		Semaphore firstBegun = new Semaphore(0), secondBegun = new Semaphore(0);
		Session[] sessions = new Session[4];
		// Made before the server starts, so neither inherits a request state of this thread.
		Thread first = new Thread(() -> transaction(sessions, 0, null, firstBegun, secondBegun));
		Thread second = new Thread(() -> transaction(sessions, 2, firstBegun, secondBegun, null));
		TestServer.start();
		try {
			TestServer.behindLicenceCheck();
			first.start();
			second.start();
			first.join();
			second.join();
			assertSame(sessions[0], sessions[1]);
			assertSame(sessions[2], sessions[3]);
		} finally {
			TestServer.stop();
		}
	}

	/** A replication transaction on a session of its own (sessions[at]); the session after commit goes to sessions[at + 1]. */
	private static void transaction(Session[] sessions, int at, Semaphore beforeBegin, Semaphore afterBegin, Semaphore beforeCommit) {
		try {
			sessions[at] = SessionFactory.createSystemSession();
			RequestStateManager.beginWork(sessions[at]);
			if (beforeBegin != null)
				beforeBegin.tryAcquire(20, TimeUnit.SECONDS);
			ReplicationTransactionHandler.getInstance().begin();
			afterBegin.release();
			if (beforeCommit != null)
				beforeCommit.tryAcquire(20, TimeUnit.SECONDS);
			ReplicationTransactionHandler.getInstance().commit();
			sessions[at + 1] = RequestStateManager.getUserSession();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Repeats the query on the server until it answers the expected result (for up to 20 s). */
	private static void await(ServerProcess server, String statement, String expected) throws Exception {
		String result = server.query(statement);
		for (int i = 0; i < 200 && !expected.equals(result); i++) {
			Thread.sleep(100);
			result = server.query(statement);
		}
		assertEquals(expected, result);
	}

	private static void enable(ServerProcess server, String role, TransportConnector broker) throws Exception {
		assertEquals("true", server.query(MODULE + "r:set-replication-role('" + role + "')"));
		assertEquals("true", server.query(MODULE + "r:configure-replication(<replication-configuration"
			+ " xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig'><vendor>SonicMQ</vendor><host>127.0.0.1</host>"
			+ "<port>" + broker.getConnectUri().getPort() + "</port><user-name>u</user-name><password>p</password>"
			+ "</replication-configuration>)"));
		server.query("!jms " + broker.getPublishableConnectString());
		assertEquals("true", server.query(MODULE + "r:verify-connection()"));
		assertEquals("true enabled", server.query(MODULE + "r:enable-replication(), string(r:get-replication-status())"));
	}
}
