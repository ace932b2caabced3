/*
 * Tests the server configuration in a home started from the relative "home" directory. The
 * document the server provider serves must unmarshal equal to the settings bound in JNDI under the
 * master list. Reading an edited copy of that document into a configuration object and notifying
 * it must update both the dotted JNDI name and the update and lock timeouts. An update without an
 * administrator must be refused before its input is read, and the bound settings must stay.
 */
package com.drabenix.server.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.server.ServerProvider;
import com.drabenix.server.transaction.config.UpdateTimeoutConfiguration;
import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationManager;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;

import javax.naming.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The configuration document the server serves (get-server-configuration) reads back into the
 * settings bound in JNDI, and settings read from such a document and rebound as
 * setServerConfiguration does reach the dotted names and the timeouts.
 */
public class ServerConfigurationTest {

	@Before
	public void start() throws Exception {
		// The home property must be set before startup; stop shuts down before clearing it, in the
		// reverse order.
		System.setProperty(Home.HOME_PROPERTY, "home");
		Home.startup("ConfigManager.xml");
	}

	@After
	public void stop() throws Exception {
		Home.shutdown();
		System.clearProperty(Home.HOME_PROPERTY);
	}

	@Test
	public void servedDocumentReadsBackAndAChangeReachesTheTimeouts() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The served document is written as UTF-8 into memory and decoded the same way below.
		new ServerProvider().provide(null, OutputSequenceSerializer.newInstanceUTF8(bytes));
		String served = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		Context context = Home.getInitialContext();
		assertEquals(context.lookup(ConfigurationManager.MASTER_LIST), ConfigurationSettings.unmarshal(new StringReader(served)));

		String update = "<tig:property name=\"Update\" value=\"6000\"/>";
		// Without this check the replacement below could match nothing and the test would assert
		// against unchanged values; the message shows the served document.
		assertTrue(served, served.contains(update));
		ServerConfigurationObject configuration = new ServerConfigurationObject();
		configuration.setConfigurations(ConfigurationSettings.unmarshal(
			new StringReader(served.replace(update, update.replace("6000", "8000")))));
		configuration.updateNotify();
		assertEquals("8000", context.lookup("ServerConfiguration.Globals.Timeout.Update"));
		assertEquals(8000, UpdateTimeoutConfiguration.getInstance().getUpdateTimeout());
		// The test expects a lock timeout of 12000 alongside the new update timeout of 8000.
		assertEquals(12000, UpdateTimeoutConfiguration.getInstance().getJavaLockTimeout());
	}

	@Test
	public void updateIsRefusedBeforeReadingWithoutAnAdministrator() throws Exception {
		Object bound = Home.getInitialContext().lookup(ConfigurationManager.MASTER_LIST);
		try {
			// The input is not a document, so an AccessControlException rather than a parse error
			// shows that access is checked before the stream is read.
			new ServerConfigurationObject().update(new ByteArrayInputStream("not a document".getBytes()));
			fail("the configuration was replaced without a session");
		} catch (AccessControlException expected) {
		}
		// The same instance is still bound, so nothing was rebound.
		assertSame(bound, Home.getInitialContext().lookup(ConfigurationManager.MASTER_LIST));
	}
}
