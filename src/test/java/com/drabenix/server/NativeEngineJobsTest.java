package com.drabenix.server;

import static org.junit.Assert.assertEquals;

import com.drabenix.bootstrap.TestServer;
import com.drabenix.server.workunit.Parameters;

import java.util.concurrent.atomic.AtomicReference;

import javax.transaction.xa.XAResource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the native engine (on the native store's stand-in) as a client runs them, in sessions of
 * the administrator behind the licence check: XA branches, session transactions and their abort,
 * and the control of running requests.
 */
public class NativeEngineJobsTest {
	private static final String REQUESTS = "import module namespace r = 'xdms:modules:requests'; ";
	private static String m_admin;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.startNative();
		TestServer.behindLicenceCheck();
		m_admin = TestServer.logon("admin", "admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	private static Parameters parameters(String session) {
		Parameters parameters = new Parameters();
		parameters.setSessionId(session);
		return parameters;
	}

	@Test
	public void xaBranchKeepsItsWriteOnCommitAndDropsItOnRollback() throws Exception {
		String session = TestServer.logon("admin", "admin");
		for (String branch : new String[] { "kept", "dropped" }) {
			assertEquals("[]", TestServer.xa(50, session, branch, XAResource.TMNOFLAGS));
			assertEquals("", TestServer.query(session, "fn:put(<b>" + branch + "</b>, 'xquery://modules/" + branch + "')"));
			assertEquals("[]", TestServer.xa(53, session, branch, XAResource.TMSUCCESS));
			assertEquals("[]", TestServer.xa(58, session, branch, XAResource.TMNOFLAGS));
			assertEquals("[]", TestServer.xa(branch.equals("kept") ? 51 : 52, session, branch, XAResource.TMNOFLAGS));
		}
		assertEquals("kept", TestServer.query(m_admin, "string-join(collection('xquery://modules')/b, ' ')"));
		assertEquals("[No transaction has been started.]", TestServer.xa(52, session, "dropped", XAResource.TMNOFLAGS));
	}

	@Test
	public void rollbackAndAbortDropTheWritesOfASessionTransaction() throws Exception {
		String session = TestServer.logon("admin", "admin");
		Parameters settings = parameters(session);
		settings.setAutoCommit(false);
		assertEquals(25, TestServer.request(25, settings));
		assertEquals(10, TestServer.request(10, parameters(session)));
		TestServer.query(session, "fn:put(<t/>, 'xquery://modules/rolled-back')");
		assertEquals(12, TestServer.request(12, parameters(session)));
		TestServer.query(session, "fn:put(<t/>, 'xquery://modules/aborted')");
		assertEquals("true", TestServer.query(m_admin,
			"tig:abort-transaction(tig:list-transactions()/*[*:session-id = '" + session + "']/@xid)"));
		TestServer.request(12, parameters(session));
		assertEquals("0", TestServer.query(session, "count(collection('xquery://modules')/t)"));
		assertEquals("[The transaction was not found.]", TestServer.query(m_admin, "tig:abort-transaction('00FF')"));
	}

	/** Sends the query in a session of its own from a thread that shares no request state. */
	private static Thread send(final String statement, final AtomicReference<String> result) throws Exception {
		final String session = TestServer.logon("admin", "admin");
		Thread thread = new Thread(null, () -> {
			try {
				result.set(TestServer.query(session, statement));
			} catch (Exception e) {
				result.set(e.toString());
			}
		}, "request", 0, false);
		thread.start();
		return thread;
	}

	@Test(timeout = 60000)
	public void aPausedRequestIsListedResumedAndAborted() throws Exception {
		AtomicReference<String> resumed = new AtomicReference<String>();
		AtomicReference<String> aborted = new AtomicReference<String>();
		Thread first = send(REQUESTS + "r:pause('go', 30000)", resumed);
		Thread second = send(REQUESTS + "r:pause((), 30000)", aborted);
		while (!TestServer.query(m_admin, REQUESTS + "count(r:list())").equals("3"))
			Thread.sleep(50);
		assertEquals("true", TestServer.query(m_admin, REQUESTS + "r:resume('go')"));
		first.join();
		assertEquals("true", resumed.get());
		assertEquals("true", TestServer.query(m_admin, REQUESTS + "for $id in r:list()[. != r:id()] return r:abort($id, 10000)"));
		second.join();
		assertEquals("[The query was cancelled by the user.]", aborted.get());
		assertEquals("[The request id [none] is invalid.]", TestServer.query(m_admin, REQUESTS + "r:abort('none')"));
	}
}
