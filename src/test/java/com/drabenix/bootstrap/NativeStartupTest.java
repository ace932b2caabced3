package com.drabenix.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The server starts on the native engine (the native store's stand-in) from a copy of the shipped
 * home, reaches ready, and behind the licence check stores a document and reads it back.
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
}
