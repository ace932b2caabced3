/*
 * Drives the native engine with XQuery statements sent over one admin session. Statements go to a
 * TestServer started once for the class and stopped after it, so all tests share that server,
 * database db and collection c. Most tests create a collection of their own, so their documents
 * and indexes stay apart from other tests'. Answers come back as serialized strings, and a failing
 * statement answers its message in brackets, which the tests compare as text. The prelude
 * constants are prepended to a statement to import a module or to bind a prefix its functions use.
 */
package com.drabenix.server.tlx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the native engine (on the native store's stand-in), behind the licence check, sent as a
 * client sends them, on a collection of a new database: a document put again is replaced; a text
 * longer than a stream window and than one node header's length reads back whole; long-term
 * locks are set, listed and removed, refused on the admin database, and a locked document is
 * written by the lock's owner only; index patterns and indexes are created, listed and dropped, and
 * a query restricted on the indexed field finds its documents; a pattern and a path name nodes with
 * the prefixes the query declares, a relative pattern the prefix it begins with; an untyped index is created on a
 * node once; an index built asynchronously is listed available once the store reports its end; a
 * full-text index made with options and a pattern lists the words it took, on data model 3 too; the
 * internal diagnostics summarize the store's memory and give a collection's size, modulo and size
 * in cache from the store's debug file, summarize an in-memory full-text index, and enable the
 * monitor debugger, which is turned off after its timeout; the tlx-log-file option traces a query.
 */
public class NativeStoreJobsTest {
	/**
	 * Binds prefix r to the namespace 'root', under which the lock and native index functions
	 * below are called.
	 */
	private static final String LOCKS = "declare namespace r = 'root'; ";
	private static final String NATIVE = "import module namespace n = 'xdms:data-sources:root:native'; ";
	private static final String FULL_TEXT = "import module namespace ft = 'xdms:data-sources:root:fulltext'; ";
	/**
	 * Diagnostic functions are called with the diagnostic-mode option set on in the same prolog.
	 */
	private static final String DIAGNOSTIC = "import module namespace tlx = 'xdms:modules:internal:diagnostic'; "
		+ "declare option diagnostic-mode 'on'; ";
	/**
	 * Counts the trace log's entries that carry the monitor debugger's disabling message.
	 */
	private static final String TURNED_OFF = "count(doc('log:///trace')/log/TraceLog"
		+ "[message = 'MonitorDebuggerDisableAction: Disabling monitor debugger.'])";
	/**
	 * Session of the admin logon, shared by every test.
	 */
	private static String m_session;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server is started on the native engine, put behind the licence check and logged on
		// to as admin before any statement is sent.
		TestServer.startNative();
		TestServer.behindLicenceCheck();
		m_session = TestServer.logon("admin", "admin");
		// Collection c of database db is made once here, and several tests put their documents in
		// it.
		TestServer.query(m_session, "tig:create-database('db', ''), tig:create-collection('root', 'c', 'db', '', ())");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	@Test
	public void aDocumentPutAgainIsReplaced() throws Exception {
		TestServer.query(m_session, "fn:put(<a>1</a>, 'tig:///db/c/replaced.xml')");
		// A put to an existing URI answers an empty result, not an error, and the document then
		// reads as the second content.
		assertEquals("", TestServer.query(m_session, "fn:put(<a>2</a>, 'tig:///db/c/replaced.xml')"));
		assertEquals("<a>2</a>", TestServer.query(m_session, "doc('tig:///db/c/replaced.xml')"));
	}

	@Test
	public void aTextLongerThanAStreamWindowReadsBackWhole() throws Exception {
		// 4000 nine-letter words joined by single spaces give 4000 × 9 + 3999 = 39999 characters.
		// The element u that follows proves reading carries on correctly past the long text.
		TestServer.query(m_session, "fn:put(<doc><t>{string-join(for $i in 1 to 4000 return 'abcdefghi', ' ')}</t>"
			+ "<u>end</u></doc>, 'tig:///db/c/long.xml')");
		assertEquals("39999 end", TestServer.query(m_session,
			"let $d := doc('tig:///db/c/long.xml')/doc return (string-length($d/t), string($d/u))"));
	}

	@Test
	public void longTermLocksAreSetListedAndRemoved() throws Exception {
		TestServer.query(m_session, "fn:put(<a/>, 'tig:///db/c/locked.xml'), fn:put(<b/>, 'tig:///db/c/free.xml')");
		assertEquals("true", TestServer.query(m_session, LOCKS + "r:lock('tig:///db/c/locked.xml')"));
		// The locked document and the document put beside it but never locked answer true and
		// false.
		assertEquals("true false", TestServer.query(m_session, LOCKS
			+ "(r:is-locked('tig:///db/c/locked.xml'), r:is-locked('tig:///db/c/free.xml'))"));
		String locks = TestServer.query(m_session, LOCKS + "r:list-locks()");
		// Only the owning user and the end of the document URI are checked in the listing.
		assertTrue(locks, locks.contains("<tig:UserId>admin</tig:UserId>") && locks.contains("/db/c/locked.xml</tig:DocumentUri>"));
		// Unlock answers true, and the document then reports itself unlocked.
		assertEquals("true false", TestServer.query(m_session, LOCKS
			+ "(r:unlock('tig:///db/c/locked.xml'), r:is-locked('tig:///db/c/locked.xml'))"));
	}

	@Test
	public void aDocumentLockedForALongTermIsWrittenOnlyByTheLocksOwner() throws Exception {
		// A second user is created, and a document is put that admin then locks.
		TestServer.query(m_session, "tig:create-user('bob', 'Bob', 'pw-bob', (), false(), 'en', 'default'), "
			+ "fn:put(<a>1</a>, 'tig:///db/c/owned.xml')");
		TestServer.query(m_session, LOCKS + "r:lock('tig:///db/c/owned.xml')");
		String bob = TestServer.logon("bob", "pw-bob");
		// A put by a user other than the lock's owner fails with the long-term lock message. The
		// owner's put still succeeds, and the other user reads the owner's content.
		assertEquals("[The document is locked for a long term.]",
			TestServer.query(bob, "fn:put(<a>2</a>, 'tig:///db/c/owned.xml')"));
		assertEquals("", TestServer.query(m_session, "fn:put(<a>3</a>, 'tig:///db/c/owned.xml')"));
		assertEquals("<a>3</a>", TestServer.query(bob, "doc('tig:///db/c/owned.xml')"));
	}

	@Test
	public void adminDocumentsAreNotLockedForALongTerm() throws Exception {
		TestServer.query(m_session, "fn:put(<m/>, 'xquery://modules/kept')");
		assertEquals("[Administrative objects cannot be locked for a long term.]",
			TestServer.query(m_session, LOCKS + "r:lock('tig:///admin/modules/kept')"));
	}

	@Test
	public void indexesAreCreatedListedAndDroppedAndTheIndexedFieldRestrictsAQuery() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'ix', 'db', '', ())");
		// Items 1 to 3 get price i mod 2, so items 1 and 3 have price 1 and item 2 has price 0.
		TestServer.query(m_session, "for $i in 1 to 3 return fn:put(<item id='{$i}'><name>n{$i}</name><price>{$i mod 2}</price>"
			+ "</item>, concat('tig:///db/ix/', $i))");
		// The collection's first index pattern answers 0, the number used below to drop it.
		assertEquals("0", TestServer.query(m_session, NATIVE + "n:create-index-pattern('tig:///db/ix', '//price')"));
		assertEquals("true", TestServer.query(m_session, LOCKS + "r:create-index-by-id('tig:///db/ix', xs:int(3), false())"));
		String indexes = TestServer.query(m_session, LOCKS + "r:list-index('tig:///db/ix')");
		// After these two calls the listing holds /item/name as well as /item/price.
		assertTrue(indexes, indexes.contains(">/item/price</tig:node-path>") && indexes.contains(">/item/name</tig:node-path>"));
		// Restricting on price = 1 finds items 1 and 3, ordered by their id.
		assertEquals("1 3", TestServer.query(m_session, "for $d in collection('tig:///db/ix')[item/price = 1] "
			+ "order by $d/item/@id return string($d/item/@id)"));
		assertEquals("true", TestServer.query(m_session, LOCKS + "r:drop-index('tig:///db/ix', '/item/name')"));
		// Dropping the same index a second time fails with an error instead of answering false.
		assertEquals("[The native index could not be deleted.]",
			TestServer.query(m_session, LOCKS + "r:drop-index('tig:///db/ix', '/item/name')"));
		// Dropping pattern 0 and the indexes of //price must leave no pattern and no node path in
		// either listing.
		TestServer.query(m_session, NATIVE + "n:drop-index-pattern('tig:///db/ix', 0), n:drop-indexes('tig:///db/ix', '//price')");
		indexes = TestServer.query(m_session, NATIVE + LOCKS + "n:list-index-patterns('tig:///db/ix'), r:list-index('tig:///db/ix')");
		// The two listings are checked together by substring for the words pattern and node-path.
		assertTrue(indexes, !indexes.contains("pattern") && !indexes.contains("node-path"));
	}

	@Test
	public void indexPatternsAndIndexesNameNodesWithThePrefixesTheQueryDeclares() throws Exception {
		// Each query carries its own prolog, so the q declaration is prepended to every statement
		// that uses the prefix.
		String q = "declare namespace q = 'urn:q'; ";
		TestServer.query(m_session, "tig:create-collection('root', 'px', 'db', '', ()), "
			+ "fn:put(<item xmlns:q='urn:q'><q:x>1</q:x><q:y>2</q:y></item>, 'tig:///db/px/1')");
		assertEquals("0", TestServer.query(m_session, q + NATIVE + "n:create-index-pattern('tig:///db/px', '//q:x')"));
		assertEquals("true", TestServer.query(m_session, q + LOCKS + "r:create-index('tig:///db/px', '/item/q:y', 'string')"));
		// The admin collections document marks both x and y indexed: x through the pattern and y
		// through the path, both resolved from q to urn:q.
		assertEquals("x y", TestServer.query(m_session, "string-join(collection('admin://collections')/*[*:name = 'px']"
			+ "//*:node[*:storage-annotation/@indexed = 'true']/@local-name, ' ')"));
	}

	@Test
	public void aRelativeIndexPatternKeepsThePrefixItBeginsWith() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'rx', 'db', '', ())");
		// The relative pattern is listed as written, with its prefix qq, the binding of that
		// prefix and index 0.
		assertEquals("0<pattern xmlns:qq=\"urn:q\" XPath=\"qq:x\" index=\"0\"/>", TestServer.query(m_session,
			"declare namespace qq = 'urn:q'; " + NATIVE + "n:create-index-pattern('tig:///db/rx', 'qq:x'), "
			+ "n:list-index-patterns('tig:///db/rx')"));
	}

	@Test
	public void anIndexIsListedOnANodeWhoseNamespaceHasAParenthesis() throws Exception {
		// The node's namespace URI holds a parenthesis, and the index on that node must still be
		// listed exactly once.
		TestServer.query(m_session, "tig:create-collection('root', 'nx', 'db', '', ()), "
			+ "fn:put(<item xmlns:q='urn:a(b'><q:x>1</q:x></item>, 'tig:///db/nx/1')");
		assertEquals("true", TestServer.query(m_session, "declare namespace q = 'urn:a(b'; " + LOCKS
			+ "r:create-index('tig:///db/nx', '/item/q:x', 'string')"));
		assertEquals("1", TestServer.query(m_session, LOCKS + "count(r:list-index('tig:///db/nx')/*:node-path)"));
	}

	@Test
	public void anUntypedIndexIsCreatedOnANodeNotIndexedYet() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'ux', 'db', '', ()), "
			+ "fn:put(<item id='1'><name>n</name></item>, 'tig:///db/ux/1')");
		// The same statement runs twice. The first run creates the untyped index, and the second
		// fails with an error reporting the node as already indexed.
		String create = LOCKS + "r:create-untyped-index-by-id('tig:///db/ux', xs:int(3), xs:int(48))";
		assertEquals("true", TestServer.query(m_session, create));
		String indexes = TestServer.query(m_session, LOCKS + "r:list-index('tig:///db/ux')");
		assertTrue(indexes, indexes.contains(">/item/name</tig:node-path>"));
		assertEquals("[The index of type [string] could not be created on the field [8] of the node [/item/name] "
			+ "(indexed: [true]).]", TestServer.query(m_session, create));
	}

	@Test
	public void anIndexBuiltAsynchronouslyIsListedAvailableOnceTheStoreReportsItsEnd() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'ax', 'db', '', ()), "
			+ "fn:put(<item><qty>1</qty></item>, 'tig:///db/ax/1')");
		assertEquals("true", TestServer.query(m_session, LOCKS + "r:create-index('tig:///db/ax', '/item/qty', 'decimal')"));
		// The status is an attribute of the listed index. It is polled every 500 ms up to 20
		// times, about 10 s, then asserted once more so a failure shows the last status.
		String status = LOCKS + "string(r:list-index('tig:///db/ax')/*/@*:index-status)";
		for (int i = 0; i < 20 && !TestServer.query(m_session, status).equals("available"); i++)
			Thread.sleep(500);
		assertEquals("available", TestServer.query(m_session, status));
	}

	@Test
	public void theTlxLogFileOptionTracesTheQuerysSequences() throws Exception {
		// A temporary file takes the trace, and the option names its path inside the query's
		// prolog.
		java.io.File log = java.io.File.createTempFile("tlx", ".log");
		TestServer.query(m_session, "fn:put(<a><b>traced</b></a>, 'tig:///db/c/traced.xml')");
		assertEquals("traced", TestServer.query(m_session, "declare option tlx-log-file '" + log + "'; "
			+ "string(doc('tig:///db/c/traced.xml')/a/b)"));
		String trace = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
		log.delete();
		// The trace is only checked for an entry of a next method; the file has already been
		// deleted by then.
		assertTrue(trace, trace.contains("<Method> next</Method>"));
	}

	@Test
	public void fullTextIndexListsTheWordsOfItsPatternsAndOptions() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'texts', 'db', '', ())");
		// The index is made with min-word-length 5 and a //title pattern; the 0 answered is the
		// pattern's number.
		assertEquals("true 0", TestServer.query(m_session, FULL_TEXT + "(ft:create-index('tig:///db/texts', "
			+ "<full-text xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' min-word-length='5'/>, true()), "
			+ "ft:add-index-pattern('tig:///db/texts', '//title'))"));
		TestServer.query(m_session, "put(<doc><title>red apples</title><body>sweet fruit</body></doc>, 'tig:///db/texts/a'), "
			+ "put(<doc><title>green pears</title><body>tall trees</body></doc>, 'tig:///db/texts/p')");
		// Only title words of at least five letters are kept: apples, green and pears. Red is too
		// short, and body words are outside the pattern. The p* filter then lists pears alone.
		assertEquals("apples green pears pears", TestServer.query(m_session, FULL_TEXT
			+ "(ft:list-index-words('tig:///db/texts'), ft:list-index-words('tig:///db/texts', 'p*'))"));
		// a data-model-3 collection keeps its documents' distinct words sorted
		TestServer.query(m_session, "tig:create-collection('root', 'texts3', 'db', '', "
			+ "<native-storage-data xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' version='v3'/>)");
		// No options and no pattern here, so every word of the document is listed once, sorted,
		// though red occurs twice.
		TestServer.query(m_session, FULL_TEXT + "ft:create-index('tig:///db/texts3')");
		TestServer.query(m_session, "put(<doc><title>red apples</title><body>sweet red fruit</body></doc>, 'tig:///db/texts3/a')");
		assertEquals("apples fruit red sweet", TestServer.query(m_session, FULL_TEXT + "ft:list-index-words('tig:///db/texts3')"));
		// Collection c, which no test indexes for full text, answers an error containing 'was not
		// found' when asked for candidates.
		String refused = TestServer.query(m_session, FULL_TEXT + "ft:list-candidates('tig:///db/c', 'fruit', '', 'text/xml', '')");
		assertTrue(refused, refused.contains("was not found"));
	}

	@Test
	public void aFullTextPatternAnchoredDeeperSkipsAShallowerNode() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'anchored', 'db', '', ())");
		// The absolute pattern matches only a title under doc/head, so the title at the root of
		// document t is skipped.
		TestServer.query(m_session, FULL_TEXT + "ft:create-index('tig:///db/anchored'), "
			+ "ft:add-index-pattern('tig:///db/anchored', '/doc/head/title')");
		TestServer.query(m_session, "put(<title>delta</title>, 'tig:///db/anchored/t'), "
			+ "put(<doc><head><title>epsilon</title></head></doc>, 'tig:///db/anchored/d')");
		assertEquals("epsilon", TestServer.query(m_session, FULL_TEXT + "ft:list-index-words('tig:///db/anchored')"));
	}

	@Test
	public void aFullTextPatternOfAPrefixAndWildcardSelectsAnyNameOfItsNamespace() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'prefixed', 'db', '', ())");
		// //q:* matches any element in urn:q, so alpha in q:note is indexed and gamma in the
		// unprefixed body is not.
		TestServer.query(m_session, "declare namespace q = 'urn:q'; " + FULL_TEXT + "ft:create-index('tig:///db/prefixed'), "
			+ "ft:add-index-pattern('tig:///db/prefixed', '//q:*')");
		TestServer.query(m_session, "put(<doc xmlns:q='urn:q'><q:note>alpha</q:note><body>gamma</body></doc>, 'tig:///db/prefixed/a')");
		assertEquals("alpha", TestServer.query(m_session, FULL_TEXT + "ft:list-index-words('tig:///db/prefixed')"));
	}

	@Test
	public void diagnosticsGiveACollectionsSizeModuloAndSizeInCacheFromTheStoresDebugFile() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'sized', 'db', '', ()), "
			+ "fn:put(<a>1</a>, 'tig:///db/sized/1'), fn:put(<a>2</a>, 'tig:///db/sized/2')");
		// Caches the collection in memory before its size in cache is asked for.
		TestServer.query(m_session, "import module namespace c = 'xdms:modules:cache:inmemory'; "
			+ "c:cache-in-memory('tig:///db/sized', 1, 4)");
		// The three answers come back as serialized elements in the order the functions were
		// called.
		assertEquals("<size-on-disk>1</size-on-disk><modulo>2</modulo><size-in-cache>1</size-in-cache>",
			TestServer.query(m_session, DIAGNOSTIC + "tlx:size-on-disk('tig:///db/sized'), tlx:modulo('tig:///db/sized'), "
			+ "tlx:size-in-cache('tig:///db/sized')"));
		// The raw debug command's answer comes back in a CDATA section that keeps its CRLF line
		// end.
		assertEquals("<![CDATA[true\r\n]]>", TestServer.query(m_session, DIAGNOSTIC + "tlx:debug('cache -c')"));
	}

	@Test
	public void diagnosticsSummarizeAnInMemoryFullTextIndex() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'imtexts', 'db', '', ())");
		// The in-memory option is what makes im-index-summary report on this index.
		TestServer.query(m_session, FULL_TEXT + "ft:create-index('tig:///db/imtexts', "
			+ "<full-text xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' in-memory='true'/>, true())");
		TestServer.query(m_session, "put(<doc>red apples, red</doc>, 'tig:///db/imtexts/a')");
		// Apples occurs once and red twice, so the buckets count 1 and 2. The composite index and
		// its node count 3, the total of occurrences, and their size 24 is the buckets' 12 + 12.
		assertEquals("<imindex-summary count=\"1\" size=\"24\"><stem-index count=\"0\" size=\"0\"/><composite-index count=\"3\" size=\"24\">"
			+ "<node count=\"3\" size=\"24\"><bucket key-loc=\"apples\" count=\"1\" size=\"12\"/><bucket key-loc=\"red\" count=\"2\" size=\"12\"/>"
			+ "</node></composite-index></imindex-summary>",
			TestServer.query(m_session, DIAGNOSTIC + "tlx:im-index-summary('tig:///db/imtexts')"));
	}

	@Test
	public void diagnosticsSummarizeAnInMemoryFullTextIndexLongerThanOneBuffer() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'imlong', 'db', '', ())");
		TestServer.query(m_session, FULL_TEXT + "ft:create-index('tig:///db/imlong', "
			+ "<full-text xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' in-memory='true'/>, true())");
		// 600 distinct words, word1 to word600, must yield 600 buckets in the summary.
		TestServer.query(m_session, "put(<doc>{string-join(for $i in 1 to 600 return concat('word', $i), ' ')}</doc>, "
			+ "'tig:///db/imlong/a')");
		assertEquals("600", TestServer.query(m_session, DIAGNOSTIC
			+ "count(tlx:im-index-summary('tig:///db/imlong')//bucket)"));
	}

	@Test
	public void diagnosticsSummarizeTheStoresMemory() throws Exception {
		String summary = TestServer.query(m_session, DIAGNOSTIC + "tlx:fixed-size-memory-summarize(), tlx:mem-mgmt-summarize()");
		// Only the start of the fixed-size summary and the presence of the memory management
		// summary are checked.
		assertTrue(summary, summary.startsWith("<fixed-size-memory-summary><allocator user-size=\"8\" instances=\"1\"")
			&& summary.contains("<memory-management-summary allocated-blocks="));
	}

	@Test
	public void monitorDebuggerIsEnabledAndTurnedOffAfterItsTimeout() throws Exception {
		// Counting before enabling keeps disabling messages already in the log out of the
		// comparison.
		int before = Integer.parseInt(TestServer.query(m_session, TURNED_OFF));
		// Enabled with a timeout argument of 100; after a one-second wait the log must hold
		// exactly one more disabling message.
		assertEquals("true", TestServer.query(m_session, DIAGNOSTIC + "tlx:enable-monitor-debugger(true(), 9998, 'pw', 100)"));
		Thread.sleep(1000);
		assertEquals(String.valueOf(before + 1), TestServer.query(m_session, TURNED_OFF));
		// The debugger is disabled explicitly at the end of the test.
		assertEquals("true", TestServer.query(m_session, DIAGNOSTIC + "tlx:enable-monitor-debugger(false())"));
	}
}
