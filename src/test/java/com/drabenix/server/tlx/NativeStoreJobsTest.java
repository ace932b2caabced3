package com.drabenix.server.tlx;

import static org.junit.Assert.assertEquals;

import com.drabenix.bootstrap.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the native engine (on the native store's stand-in), behind the licence check, sent as a
 * client sends them, on a collection of a new database: a document put again is replaced.
 */
public class NativeStoreJobsTest {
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
}
