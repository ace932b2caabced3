package com.drabenix.server.replication;

import static org.junit.Assert.assertEquals;

import com.drabenix.bootstrap.ServerProcess;
import com.drabenix.bootstrap.TestServer;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.Test;

/**
 * Replication (xdms:modules:replication) between two servers on the native engine, each a process
 * in its own home, behind the licence check, with an ActiveMQ broker of the test as JMS provider:
 * the SonicMQ vendor the configuration names connects through the connection factory bound in each
 * server's JNDI context. A publisher's change goes through its redo log onto the relationship's
 * topic; the subscriber, which refuses changes of its own, takes messages only once the server is
 * ready, which it is not behind the licence check.
 */
public class ReplicationJobsTest {
	private static final String MODULE = "import module namespace r = 'xdms:modules:replication'; ";

	@Test
	public void publisherSendsItsChangesToTheSubscribersTopic() throws Exception {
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
			assertEquals("SonicMQ 127.0.0.1 localhost" + relationship, subscriber.query(MODULE
				+ "for $c in r:get-replication-configuration() return ($c//*:vendor, $c//*:host, r:get-client-id())/string()"));
			assertEquals("[The system is in read-only mode.]", subscriber.query("fn:put(<x/>, 'xquery://modules/x')"));

			assertEquals("bk1", publisher.query("import module namespace b = 'xdms:data-sources:root:backup-restore';"
				+ " string(b:backup-create('bk1', '', 'backup', 'tig:///admin/pathalias')//*:name)"));
			long sent = 0;
			for (int i = 0; i < 50 && sent == 0; i++) {
				Thread.sleep(100);
				sent = broker.getDestination(new ActiveMQTopic(relationship)).getDestinationStatistics().getEnqueues().getCount();
			}
			assertEquals(1, sent);
		} finally {
			broker.stop();
		}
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
