package com.drabenix.server.tlx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the native engine (on the native store's stand-in), behind the licence check, sent as a
 * client sends them, on a collection of a new database: a document put again is replaced; long-term
 * locks are set, listed and removed, and refused on the admin database.
 */
public class NativeStoreJobsTest {
	private static final String LOCKS = "declare namespace r = 'root'; ";
	private static String m_session;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.startNative();
		TestServer.behindLicenceCheck();
		m_session = TestServer.logon("admin", "admin");
		TestServer.query(m_session, "tig:create-database('db', ''), tig:create-collection('root', 'c', 'db', '', ())");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	@Test
	public void aDocumentPutAgainIsReplaced() throws Exception {
		TestServer.query(m_session, "fn:put(<a>1</a>, 'tig:///db/c/replaced.xml')");
		assertEquals("", TestServer.query(m_session, "fn:put(<a>2</a>, 'tig:///db/c/replaced.xml')"));
		assertEquals("<a>2</a>", TestServer.query(m_session, "doc('tig:///db/c/replaced.xml')"));
	}

	@Test
	public void longTermLocksAreSetListedAndRemoved() throws Exception {
		TestServer.query(m_session, "fn:put(<a/>, 'tig:///db/c/locked.xml'), fn:put(<b/>, 'tig:///db/c/free.xml')");
		assertEquals("true", TestServer.query(m_session, LOCKS + "r:lock('tig:///db/c/locked.xml')"));
		assertEquals("true false", TestServer.query(m_session, LOCKS
			+ "(r:is-locked('tig:///db/c/locked.xml'), r:is-locked('tig:///db/c/free.xml'))"));
		String locks = TestServer.query(m_session, LOCKS + "r:list-locks()");
		assertTrue(locks, locks.contains("<tig:UserId>admin</tig:UserId>") && locks.contains("/db/c/locked.xml</tig:DocumentUri>"));
		assertEquals("true false", TestServer.query(m_session, LOCKS
			+ "(r:unlock('tig:///db/c/locked.xml'), r:is-locked('tig:///db/c/locked.xml'))"));
	}

	@Test
	public void adminDocumentsAreNotLockedForALongTerm() throws Exception {
		TestServer.query(m_session, "fn:put(<m/>, 'xquery://modules/kept')");
		assertEquals("[Administrative objects cannot be locked for a long term.]",
			TestServer.query(m_session, LOCKS + "r:lock('tig:///admin/modules/kept')"));
	}
}
