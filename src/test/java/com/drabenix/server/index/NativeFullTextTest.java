package com.drabenix.server.index;

import static com.drabenix.server.index.FullTextIndexFunctionsTest.FULL_TEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Full text on the native engine (the native store's stand-in), whose data-model-3 documents reach
 * the Lucene index and the stem index in embedded mode: a collection created and indexed with
 * stemming in one query, its documents put as a client puts them (and read back), searched for
 * words that are and are not in them, its stems and the words of a stem listed, a document put
 * again found by its new words only; an index dropped (with its stem index) is made again over
 * the documents, taking the stems of each, and is not found when dropped twice. On a collection
 * whose index is held in memory, a document put is found by its words, and a stem that does not
 * start its word lists that word.
 */
public class NativeFullTextTest {
	private static String m_session;

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("embedded", "true");
		TestServer.startNative();
		TestServer.behindLicenceCheck();
		m_session = TestServer.logon("admin", "admin");
		// the collection and its index are created in one query
		String created = TestServer.query(m_session, FULL_TEXT + "tig:create-database('db', ''), tig:create-collection('root', "
			+ "'texts', 'db', '', <native-storage-data xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' version='v3'/>), "
			+ "ft:create-index('tig:///db/texts', <full-text xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' stemming='true'/>, true())");
		assertTrue(created, created.endsWith("</collection-descriptor>true"));
		// a collection whose index is held in memory, with stemming
		TestServer.query(m_session, FULL_TEXT + "tig:create-collection('root', 'moods', 'db', '', <native-storage-data "
			+ "xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' version='v3'/>), ft:create-index('tig:///db/moods', "
			+ "<full-text xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' stemming='true' in-memory='true'/>, true())");
		TestServer.query(m_session, "put(<doc>dying happy</doc>, 'tig:///db/moods/feelings.xml')");
		// one document a transaction, as the stem index takes them
		TestServer.query(m_session, "put(<doc><title>red apples</title><body>sweet fruits running</body></doc>, 'tig:///db/texts/apples.xml')");
		TestServer.query(m_session, "put(<doc><title>green pears</title><body>tall trees</body></doc>, 'tig:///db/texts/pears.xml')");
		TestServer.query(m_session, "put(<doc><title>red cherries</title><body>small fruit runs</body></doc>, 'tig:///db/texts/cherries.xml')");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
		System.clearProperty("embedded");
	}

	private static String search(String words) throws Exception {
		return FullTextIndexFunctionsTest.candidates(m_session, "tig:///db/texts", words);
	}

	private static String wordsFromStem(String stem) throws Exception {
		return TestServer.query(m_session, FULL_TEXT + "string-join(for $w in ft:list-words-from-stem('tig:///db/moods', '"
			+ stem + "') order by $w return $w, ' ')");
	}

	@Test(timeout = 60000)
	public void aStemWhoseWordItDoesNotStartGivesThatWord() throws Exception {
		while (wordsFromStem("happi").isEmpty())
			Thread.sleep(500);
		assertEquals("happy", wordsFromStem("happi"));
		assertEquals("dying", wordsFromStem("die"));
	}

	@Test(timeout = 60000)
	public void aDocumentPutUnderAnIndexInMemoryIsFoundByItsWords() throws Exception {
		TestServer.query(m_session, "put(<doc>quiet news</doc>, 'tig:///db/moods/news.xml')");
		while (FullTextIndexFunctionsTest.candidates(m_session, "tig:///db/moods", "quiet").isEmpty())
			Thread.sleep(500);
	}

	@Test(timeout = 60000)
	public void putDocumentsAreFoundByTheirWordsAndStems() throws Exception {
		// The index writer commits what it was given once it has been idle for a few seconds.
		while (search("trees").isEmpty())
			Thread.sleep(500);
		assertEquals("apples.xml cherries.xml", search("fruit"));
		assertEquals("apples.xml cherries.xml", search("run"));
		assertEquals("", search("banana"));
		assertEquals("<doc><title>green pears</title><body>tall trees</body></doc>", TestServer.query(m_session, "doc('tig:///db/texts/pears.xml')"));
		assertEquals("appl cherri fruit green pear red run small sweet tall tree", TestServer.query(m_session, FULL_TEXT
			+ "string-join(for $s in ft:list-stems('tig:///db/texts') order by $s return $s, ' ')"));
		assertEquals("running runs", TestServer.query(m_session, FULL_TEXT
			+ "string-join(for $w in ft:list-words-from-stem('tig:///db/texts', 'run') order by $w return $w, ' ')"));
		// a document put again is found by its new words only
		TestServer.query(m_session, "put(<doc><title>yellow bananas</title></doc>, 'tig:///db/texts/apples.xml')");
		while (search("banana").isEmpty())
			Thread.sleep(500);
		assertEquals("cherries.xml", search("fruit"));
		// (a new index empties the one Lucene index of embedded mode, so this comes last)
		String create = FULL_TEXT + "ft:create-index('tig:///db/texts', "
			+ "<full-text xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' stemming='true'/>, true())";
		assertEquals("true", TestServer.query(m_session, FULL_TEXT + "ft:drop-index('tig:///db/texts')"));
		assertEquals("true", TestServer.query(m_session, create));
		// made over the documents, one a transaction, it takes the stems of each of them
		String stems = FULL_TEXT + "string-join(for $s in ft:list-stems('tig:///db/texts') order by $s return $s, ' ')";
		while (!TestServer.query(m_session, stems).equals("banana cherri fruit green pear red run small tall tree yellow"))
			Thread.sleep(500);
		// made over the documents, it marks their node definitions as indexed
		assertEquals("indexed indexed indexed", TestServer.query(m_session,
			"string-join(for $f in collection('tig:///admin/collection')/*[*:name = 'texts']//*:storage-annotation/*:full-text return string($f/@status), ' ')"));
		assertEquals("true", TestServer.query(m_session, FULL_TEXT + "ft:drop-index('tig:///db/texts')"));
		String refused = TestServer.query(m_session, FULL_TEXT + "ft:drop-index('tig:///db/texts')");
		assertTrue(refused, refused.contains("was not found"));
	}
}
