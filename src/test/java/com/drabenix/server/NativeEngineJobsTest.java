package com.drabenix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;
import com.drabenix.server.workunit.Parameters;
import com.drabenix.server.workunit.documents.ExceptionResponse;

import java.util.concurrent.atomic.AtomicReference;

import javax.transaction.xa.XAResource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the native engine (on the native store's stand-in) as a client runs them, in sessions of
 * the administrator behind the licence check: XA branches, session transactions and their abort,
 * the control of running requests, the resizer, the copy of a collection, the in-memory cache
 * with its sizes and statistics, stored procedures and a trigger reading its document.
 */
public class NativeEngineJobsTest {
	private static final String TIG = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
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

	/** A write in a transaction that a failed administrative function marked is dropped at commit, and the commit says so. */
	@Test
	public void commitOfATransactionMarkedForRollbackReportsTheRollback() throws Exception {
		String session = TestServer.logon("admin", "admin");
		Parameters settings = parameters(session);
		settings.setAutoCommit(false);
		assertEquals(25, TestServer.request(25, settings));
		assertEquals(10, TestServer.request(10, parameters(session)));
		TestServer.query(session, "fn:put(<m/>, 'xquery://modules/marked')");
		TestServer.query(session, "tig:create-collection('root', 'c', 'nodb', '', ())");
		assertEquals(ExceptionResponse.EXCEPTION, TestServer.request(11, parameters(session)));
		assertEquals("0", TestServer.query(m_admin, "count(collection('xquery://modules')/m)"));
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
		// a listed request may not have begun its pause yet: resume and abort wait for it
		while (!TestServer.query(m_admin, REQUESTS + "r:resume('go')").equals("true"))
			Thread.sleep(50);
		first.join();
		assertEquals("true", resumed.get());
		while (!TestServer.query(m_admin, REQUESTS + "for $id in r:list()[. != r:id()] return r:abort($id, 10000)").equals("true"))
			Thread.sleep(50);
		second.join();
		assertEquals("[The query was cancelled by the user.]", aborted.get());
		assertEquals("[The request id [none] is invalid.]", TestServer.query(m_admin, REQUESTS + "r:abort('none')"));
	}

	@Test
	public void resizerIsSwitchedAndScheduled() throws Exception {
		String resize = "import module namespace z = 'xdms:modules:tlx:resize'; ";
		assertEquals("true true false", TestServer.query(m_admin,
			resize + "z:enable-resizer(true()), z:list-resizer-status(), z:enable-resizer(false())"));
		TestServer.query(m_admin, "tig:create-database('rdb', ''), tig:create-collection('root', 'rc', 'rdb', '', ())");
		assertEquals("true", TestServer.query(m_admin, resize + "z:enable-resizer(true(), 'tig:///rdb/rc')"));
		assertEquals("active", TestServer.query(m_admin, resize + "string(z:list-resizer-status('tig:///rdb/rc')/*/@status)"));
		TestServer.query(m_admin, resize + "z:schedule-resizer(<schedule-policy xmlns='" + TIG
			+ "' id='nightly' begin='2030-01-01T02:00:00'><recurs every='day' period='1'/></schedule-policy>)");
		assertEquals("nightly true", TestServer.query(m_admin,
			resize + "string(z:list-resizer-schedules()//@id), z:next-scheduled-time() gt xs:dateTime('2030-01-01T00:00:00Z')"));
		TestServer.query(m_admin, resize + "z:unschedule-resizer('nightly')");
		assertEquals("0", TestServer.query(m_admin, resize + "count(z:list-resizer-schedules()//@id)"));
		assertTrue(TestServer.query(m_admin, resize + "z:schedule-resizer(<schedule-policy xmlns='" + TIG
			+ "' id='bad' bogus='1'/>)").contains("The schedule is invalid"));
	}

	@Test
	public void copyCollectionCopiesItsDocuments() throws Exception {
		TestServer.query(m_admin, "tig:create-database('cdb', ''), tig:create-collection('root', 'src', 'cdb', '', ())");
		TestServer.query(m_admin, "fn:put(<a>one</a>, 'tig:///cdb/src/d1'), fn:put(<b>two<c/></b>, 'tig:///cdb/src/d2')");
		TestServer.query(m_admin, "tig:copy-collection('tig:///cdb/src', 'tig:///cdb/dst')");
		assertEquals("<a>one</a><b>two<c/></b>", TestServer.query(m_admin, "collection('tig:///cdb/dst')"));
	}

	/** A node set invisible is left out of what a user outside admin reads; the administrator still reads it. */
	@Test
	public void aHiddenNodeIsReadByTheAdministratorOnly() throws Exception {
		TestServer.query(m_admin, "tig:create-database('hdb', ''), tig:create-collection('root', 'hc', 'hdb', '', ()),"
			+ " fn:put(<a><secret>x</secret><pub>y</pub></a>, 'tig:///hdb/hc/d'), tig:create-user('reader', 'Reader', 'pw', (), false(), 'en', ())");
		assertEquals("true", TestServer.query(m_admin, "tig:set-visible('tig:///hdb/hc', xs:integer(collection('admin://collections')"
			+ "/*[*:name = 'hc']//*:node[@local-name = 'secret']/@number), false())"));
		assertEquals("<a><pub>y</pub></a>", TestServer.query(TestServer.logon("reader", "pw"), "collection('tig:///hdb/hc')"));
		assertEquals("<a><secret>x</secret><pub>y</pub></a>", TestServer.query(m_admin, "collection('tig:///hdb/hc')"));
	}

	@Test
	public void storedProcedureIsListedRunUpdatedAndDropped() throws Exception {
		TestServer.query(m_admin, "tig:create-stored-procedure('np', '1 + 1')");
		assertEquals("1", TestServer.query(m_admin, "count(tig:list-stored-procedures()//*:query[. = '1 + 1'])"));
		assertEquals("2", TestServer.query(m_admin, 26, "np"));
		TestServer.query(m_admin, "tig:update-stored-procedure('np', '2 * 3')");
		assertEquals("6", TestServer.query(m_admin, 26, "np"));
		assertEquals("true", TestServer.query(m_admin, "tig:drop-stored-procedure('np')"));
	}

	/** An insert trigger's action runs on the server's processor after the commit: waited for, bounded. */
	@Test(timeout = 20000)
	public void insertTriggerActionSeesTheInsertedDocument() throws Exception {
		TestServer.query(m_admin, "tig:create-database('tdb', ''), tig:create-collection('root', 'watched', 'tdb', '', ()),"
			+ " tig:create-collection('root', 'log', 'tdb', '', ()), tig:create-trigger('tig:///tdb/watched',"
			+ " 'insert-document', 'put(<seen>{name(/*)}</seen>, ''tig:///tdb/log/seen'')')");
		TestServer.query(m_admin, "put(<first/>, 'tig:///tdb/watched/one')");
		while (!TestServer.query(m_admin, "doc-available('tig:///tdb/log/seen')").equals("true"))
			Thread.sleep(100);
		assertEquals("<seen>first</seen>", TestServer.query(m_admin, "doc('tig:///tdb/log/seen')"));
	}

	/**
	 * An insert trigger's action writes into a collection whose full-text index has a pattern added
	 * in the same session: the insert commits and the action stores its document.
	 */
	@Test(timeout = 20000)
	public void insertTriggerWritesIntoACollectionWithAnIndexPattern() throws Exception {
		String ft = "import module namespace ft = 'xdms:data-sources:root:fulltext'; ";
		TestServer.query(m_admin, "tig:create-database('pdb', ''), tig:create-collection('root', 'c', 'pdb', '', ()),"
			+ " tig:create-collection('root', 'w', 'pdb', '', ())");
		TestServer.query(m_admin, ft + "ft:create-index('tig:///pdb/c')");
		TestServer.query(m_admin, ft + "ft:add-index-pattern('tig:///pdb/c', '//b')");
		TestServer.query(m_admin, "tig:create-trigger('tig:///pdb/w', 'insert-document', 'put(<seen/>, ''tig:///pdb/c/seen'')')");
		assertEquals("", TestServer.query(m_admin, "put(<x/>, 'tig:///pdb/w/x')"));
		while (!TestServer.query(m_admin, "doc-available('tig:///pdb/c/seen')").equals("true"))
			Thread.sleep(100);
		assertEquals("", TestServer.query(m_admin, "put(<m/>, 'tig:///pdb/c/m')"));
	}

	/** A drop-collection trigger's put into another collection lands before the drop answers. */
	@Test(timeout = 20000)
	public void dropCollectionTriggerPutsElsewhere() throws Exception {
		TestServer.query(m_admin, "tig:create-database('gdb', ''), tig:create-collection('root', 'gone', 'gdb', '', ()),"
			+ " tig:create-collection('root', 'log', 'gdb', '', ()), tig:create-trigger('tig:///gdb/gone',"
			+ " 'drop-collection', 'put(<dropped>{string(/*/*:name)}</dropped>, ''tig:///gdb/log/dropped'')')");
		assertEquals("true", TestServer.query(m_admin, "tig:drop-collection('tig:///gdb/gone')"));
		assertEquals("<dropped>gone</dropped>", TestServer.query(m_admin, "doc('tig:///gdb/log/dropped')"));
	}

	/** A missing document is not available, and the query that then stores it commits. */
	@Test
	public void docAvailableOfAMissingDocumentLetsTheQueryStoreIt() throws Exception {
		assertEquals("", TestServer.query(m_admin,
			"if (doc-available('xquery://modules/once')) then () else fn:put(<once/>, 'xquery://modules/once')"));
		assertEquals("<once/>", TestServer.query(m_admin, "doc('xquery://modules/once')"));
	}

	/** A user and a group listed by name are read from the admin database's native sequence. */
	@Test
	public void userAndGroupAreListedByName() throws Exception {
		assertEquals("admin admin", TestServer.query(m_admin,
			"string-join((tig:list-user('admin')//*:login, tig:list-group('admin')//*:name), ' ')"));
	}

	@Test
	public void collectionIsCachedInMemory() throws Exception {
		String cache = "import module namespace c = 'xdms:modules:cache:inmemory'; ";
		TestServer.query(m_admin, "tig:create-database('mdb', ''), tig:create-collection('root', 'mc', 'mdb', '', ())");
		assertEquals("true", TestServer.query(m_admin, cache + "c:cache-in-memory('tig:///mdb/mc', 1, 4)"));
		assertEquals("<memory-resident min-memory=\"1\" max-memory=\"4\"/>",
			TestServer.query(m_admin, cache + "c:has-memory-cache('tig:///mdb/mc')"));
		assertEquals("true", TestServer.query(m_admin, cache + "c:remove-memory-cache('tig:///mdb/mc')"));
		assertEquals("", TestServer.query(m_admin, cache + "c:has-memory-cache('tig:///mdb/mc')"));
		assertEquals("[The minimum memory value [5] cannot exceed the max memory value [2].]",
			TestServer.query(m_admin, cache + "c:cache-in-memory('tig:///mdb/mc', 5, 2)"));
	}

	@Test(timeout = 60000)
	public void inMemoryCacheReportsItsSizesAndStatistics() throws Exception {
		String cache = "import module namespace c = 'xdms:modules:cache:inmemory'; ";
		String diagnostic = "import module namespace d = 'xdms:modules:diagnostic:inmemory'; ";
		TestServer.query(m_admin, "tig:create-database('sdb', ''), tig:create-collection('root', 'sc', 'sdb', '', ()), "
			+ "tig:create-collection('root', 'unsized', 'sdb', '', ()), fn:put(<a/>, 'tig:///sdb/sc/a')");
		TestServer.query(m_admin, cache + "c:cache-in-memory('tig:///sdb/unsized')");
		assertEquals("<memory-resident min-memory=\"0\" max-memory=\"0\"/>",
			TestServer.query(m_admin, cache + "c:has-memory-cache('tig:///sdb/unsized')"));
		long available = Long.parseLong(TestServer.query(m_admin, cache + "c:available-memory()"));
		TestServer.query(m_admin, cache + "c:cache-in-memory('tig:///sdb/sc', 2, 4)");
		assertEquals(String.valueOf(available - 2), TestServer.query(m_admin, cache + "c:available-memory()"));
		assertEquals("<size-in-cache>1</size-in-cache><collection-size>1</collection-size>",
			TestServer.query(m_admin, diagnostic + "d:size-in-cache('tig:///sdb/sc'), d:collection-size('tig:///sdb/sc')"));
		String statistics = TestServer.query(m_admin, diagnostic + "d:memory-cache-statistics()");
		assertTrue(statistics, statistics.matches(".*<cache-hits>\\d+</cache-hits><cache-misses>\\d+</cache-misses>.*")
			&& statistics.contains("<database>sdb</database><collection>sc</collection><min>2048</min><max>4096</max>"));
		assertEquals("true<cache-hit-frequency>0.0</cache-hit-frequency>",
			TestServer.query(m_admin, diagnostic + "d:clear-statistics(), d:cache-hit-frequency()"));
	}

	/**
	 * In a session without a transaction of its own, tig:transaction commits every batch of as many
	 * runs as its granularity, and the last, shorter batch when the query ends; a failing run rolls
	 * back only its own batch.
	 */
	@Test
	public void transactionExtensionCommitsEachBatchOfItsGranularity() throws Exception {
		String session = TestServer.logon("admin", "admin");
		Parameters settings = parameters(session);
		settings.setTransactionIsolationLevel(0);
		assertEquals(25, TestServer.request(25, settings));
		String put = "for $i in 1 to 3 return (# tig:transaction granularity=2 #) { fn:put(<g/>, concat('xquery://modules/%s', $i))%s }";
		assertEquals("", TestServer.query(session, String.format(put, "all", "")));
		assertEquals("[[FOER0000] error raised by fn:error]",
			TestServer.query(session, String.format(put, "failed", ", if ($i = 3) then error() else ()")));
		assertEquals("all1 all2 all3 failed1 failed2", TestServer.query(m_admin,
			"string-join(for $d in collection('xquery://modules')[g] return replace(document-uri($d), '.*/', ''), ' ')"));
	}
}
