/*
 * Starts one file-system-engine server for the class, passes the licence check and logs on as
 * admin once; every test reuses that session. Each test sends XQuery text, with a module import
 * prolog prepended, through TestServer.query and compares the serialized result string. Errors
 * also come back as text, so refusals are checked with contains. Server state such as databases,
 * keys and the trace log is shared across tests, so each test uses its own names. The JAAS test
 * runs the login module in-process under an anonymous Configuration rather than through a query.
 */
package com.drabenix.server.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.bootstrap.TestServer;
import com.drabenix.server.security.jaas.TLSAuthenticationCallbackHandler;
import com.drabenix.server.security.jaas.TLSJaasDefaultLoginModule;

import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the server's global modules and of its JAAS login module on a started server
 * (file-system engine), behind the licence check, sent as a client sends them: PKI keys registered
 * from their base64 text and generated with a password, a semantic mapping unmapped by its parent,
 * the internal diagnostic module imported in diagnostic mode only, auto-offs of the monitor
 * debugger (which this engine lacks) failing on the server's worker threads without stopping its
 * work, and a JAAS login and logout.
 */
public class ModuleJobsTest {
	/**
	 * A module import prolog, concatenated in front of each PKI query.
	 */
	private static final String PKI = "import module namespace pki = 'xquery:modules:pki'; ";
	/**
	 * The internal module resolves only when the query also declares diagnostic-mode on.
	 */
	private static final String DIAGNOSTIC = "import module namespace tlx = 'xdms:modules:internal:diagnostic'; ";
	private static String m_session;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		// Must follow start and come before logon, which the session depends on.
		TestServer.behindLicenceCheck();
		m_session = TestServer.logon("admin", "admin");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	@Test
	public void registeredKeysKeepTheBytesOfTheirText() throws Exception {
		// Registers a key pair with an expiry. Both key texts must list back unchanged.
		assertEquals("true", TestServer.query(m_session, PKI + "pki:register('registered', <key>AQID</key>, "
			+ "<key>BAUG</key>, 'pw', xs:dateTime('2030-01-01T00:00:00'), 'mine')"));
		String listed = TestServer.query(m_session, PKI + "pki:list('registered')");
		assertTrue(listed, listed.contains(">AQID</public-key>") && listed.contains(">BAUG</private-key>"));
	}

	@Test
	public void keyRegisteredWithACertificateHasNoExpiry() throws Exception {
		// The five-argument form, with no dateTime, registers the key without an expiry.
		assertEquals("true", TestServer.query(m_session, PKI + "pki:register('certified', <key>AQID</key>, "
			+ "<key>BAUG</key>, 'pw', 'mine')"));
		// Still not expired at a date well ahead, which shows that no expiry was set.
		assertEquals("false", TestServer.query(m_session, PKI + "pki:is-expired('certified', xs:dateTime('2030-01-01T00:00:00'))"));
	}

	@Test
	public void generatedKeyPairKeepsItsPasswordOnThePrivateKey() throws Exception {
		assertEquals("true", TestServer.query(m_session, PKI + "pki:generate-key-pair('generated', 'RSA', 'secret', "
			+ "xs:dateTime('2030-01-01T00:00:00'), 1024)"));
		String listed = TestServer.query(m_session, PKI + "pki:list('generated')");
		// The password is kept as an attribute of the private key and never copied into the
		// description.
		assertTrue(listed, listed.contains("password=\"secret\""));
		assertFalse(listed, listed.contains("<description>secret"));
	}

	@Test
	public void mappingWithAParentIsUnmappedByIt() throws Exception {
		String semantic = "import module namespace semantic = 'xdms:modules:semantic'; ";
		// The database is created before the collection, in the same query.
		TestServer.query(m_session, "(tig:create-database('semantics', ''), "
			+ "tig:create-collection('root', 'mapped', 'semantics', '', ()))");
		assertEquals("true", TestServer.query(m_session, semantic
			+ "semantic:map('tig:///semantics/mapped', xs:QName('title'), xs:QName('doc'), 'title', true(), '')"));
		// Unmapping through the wrong parent 'other' gives false and leaves the mapping in place,
		// so the second call, through the mapped parent 'doc', gives true.
		assertEquals("false true", TestServer.query(m_session, semantic
			+ "(semantic:unmap('tig:///semantics/mapped', xs:QName('title'), xs:QName('other'), true()), "
			+ "semantic:unmap('tig:///semantics/mapped', xs:QName('title'), xs:QName('doc'), true()))"));
	}

	@Test
	public void internalModuleIsImportedInDiagnosticModeOnly() throws Exception {
		String refused = TestServer.query(m_session, DIAGNOSTIC + "tlx:list-log-components()");
		// XQST0059 is the XQuery static error for a module import that cannot be resolved.
		assertTrue(refused, refused.contains("XQST0059"));
		String components = TestServer.query(m_session, DIAGNOSTIC + "declare option diagnostic-mode 'on'; "
			+ "tlx:list-log-components()");
		assertTrue(components, components.startsWith("<results><component"));
	}

	@Test
	public void failedMonitorDebuggerAutoOffsLeaveTheServersWorkersRunning() throws Exception {
		String enable = DIAGNOSTIC + "declare option diagnostic-mode 'on'; tlx:enable-monitor-debugger(true(), 9998, 'pw', 1)";
		// Counts the trace log entries an auto-off writes, so each auto-off that ran can be
		// counted.
		String turnedOff = "count(doc('log:///trace')/log/TraceLog"
			+ "[message = 'MonitorDebuggerDisableAction: Disabling monitor debugger.'])";
		// Each auto-off ends its worker thread on the native's UnsatisfiedLinkError: more than the
		// server's 30 threads.
		for (int i = 0; i < 31; i++) {
			// Each enable's auto-off ends one worker; 31 of them exceed the server's 30 threads.
			TestServer.query(m_session, enable);
			Thread.sleep(50);
		}
		// Measured after the 31 failures, so the next step counts only the new auto-off.
		int before = Integer.parseInt(TestServer.query(m_session, turnedOff));
		TestServer.query(m_session, enable);
		// Gives the auto-off time to run before the count is checked.
		Thread.sleep(500);
		// The count grows by one, so a worker still ran the auto-off after more workers had been
		// lost than the pool holds.
		assertEquals(String.valueOf(before + 1), TestServer.query(m_session, turnedOff));
	}

	@Test
	public void jaasLoginTakesTheAdminRefusesAWrongPasswordAndLogsOut() throws Exception {
		// The JDK hands a login module its configured options as an unmodifiable map.
		Configuration configuration = new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// Returns the same single REQUIRED entry for any application name, so the "server"
				// name below is not looked up anywhere. The empty map from Collections cannot be
				// modified, like the JDK's configured options.
				return new AppConfigurationEntry[] { new AppConfigurationEntry(TLSJaasDefaultLoginModule.class.getName(),
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
			}
		};
		LoginContext login = new LoginContext("server", new Subject(),
			new TLSAuthenticationCallbackHandler("admin", "admin"), configuration);
		login.login();
		// Login adds public credentials to the subject; logout must remove them.
		assertFalse(login.getSubject().getPublicCredentials().isEmpty());
		login.logout();
		assertTrue(login.getSubject().getPublicCredentials().isEmpty());
		try {
			// A fresh context with the wrong password must fail in login with a LoginException.
			new LoginContext("server", new Subject(), new TLSAuthenticationCallbackHandler("admin", "wrong"),
				configuration).login();
			fail("a wrong password logged in");
		} catch (LoginException expected) {
		}
	}
}
