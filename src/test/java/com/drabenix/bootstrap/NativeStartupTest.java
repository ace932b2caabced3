package com.drabenix.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The server starts on the native engine (the native store's stand-in) from a copy of the shipped
 * home, reaches ready, and behind the licence check stores a document and reads it back; a home
 * with a second data source and a collection in it starts again.
 */
public class NativeStartupTest {

	@Test
	public void startsOnTheNativeStoreAndStoresADocument() throws Exception {
		TestServer.startNative();
		try {
			assertTrue("ready", TestServer.isReady());
			TestServer.behindLicenceCheck();
			String session = TestServer.logon("admin", "admin");
			assertEquals("", TestServer.query(session, "fn:put(<m a='1'>one<n/></m>, 'xquery://modules/m1')"));
			assertEquals("<m a=\"1\">one<n/></m>", TestServer.query(session, "doc('xquery://modules/m1')"));
		} finally {
			TestServer.stop();
		}
	}

	/**
	 * A home given a second data source with a collection starts again (in a process of its own),
	 * lists both data sources and reads the collection's document.
	 */
	@Test
	public void startsAgainWithASecondDataSource() throws Exception {
		try (ServerProcess server = ServerProcess.start(TestServer.copyHome())) {
			server.query("tig:create-data-source('ds2', 'Native', (), ''), tig:create-database('d2', ''),"
				+ " tig:create-collection('ds2', 'c2', 'd2', '', ())");
			server.query("fn:put(<in-ds2/>, 'tig:///d2/c2/doc')");
			server.restart(null);
			assertEquals("ds2 root", server.query("for $d in tig:list-data-sources()"
				+ " order by string($d//*:name[1]) return string($d//*:name[1])"));
			assertEquals("<in-ds2/>", server.query("doc('tig:///d2/c2/doc')"));
		}
	}
}
