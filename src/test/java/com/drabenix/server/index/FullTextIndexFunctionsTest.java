package com.drabenix.server.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Full text on the file-system engine, whose documents reach the Lucene index in embedded mode
 * (the configuration then comes from the class path): a collection indexed without patterns, its
 * documents put as a client puts them, searched for words that are and are not in them (found by
 * their external URIs), behind the licence check; an index with stemming is made on another
 * collection; text analyzed on a collection without an index is refused as not found. A document
 * file is no metadata file, however long.
 */
public class FullTextIndexFunctionsTest {
	static final String FULL_TEXT = "import module namespace ft = 'xdms:data-sources:root:fulltext'; ";
	private static String m_session;

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("embedded", "true");
		TestServer.start();
		TestServer.behindLicenceCheck();
		m_session = TestServer.logon("admin", "admin");
		TestServer.query(m_session, "(tig:create-database('texts', ''), tig:create-collection('root', 'fruit', 'texts', '', ()))");
		assertEquals("true true", TestServer.query(m_session, FULL_TEXT
			+ "(ft:create-index('tig:///texts/fruit'), ft:has-index('tig:///texts/fruit'))"));
		assertEquals("", TestServer.query(m_session, "(put(<doc><title>red apples</title><body>sweet fruit</body></doc>, 'tig:///texts/fruit/apples.xml'), "
			+ "put(<doc><title>green pears</title><body>{string-join(for $i in 1 to 20000 return 'tall', ' ')} trees</body></doc>, "
			+ "'tig:///texts/fruit/pears.xml'), "
			+ "put(<doc><title>red cherries</title><body>small fruit</body></doc>, 'tig:///texts/fruit/cherries.xml'))"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
		System.clearProperty("embedded");
	}

	/** The names of the collection's documents that list-candidates finds for the words, in order. */
	static String candidates(String session, String collection, String words) throws Exception {
		return TestServer.query(session, FULL_TEXT + "string-join(for $c in ft:list-candidates('" + collection + "', '"
			+ words + "', '', 'text/xml', '') order by $c return replace(substring-before($c, '&amp;'), '^" + collection
			+ "/', ''), ' ')");
	}

	private static String search(String words) throws Exception {
		return candidates(m_session, "tig:///texts/fruit", words);
	}

	@Test(timeout = 60000)
	public void putDocumentsAreFoundByTheirWords() throws Exception {
		// The index writer commits what it was given once it has been idle for a few seconds.
		while (search("trees").isEmpty())
			Thread.sleep(500);
		assertEquals("apples.xml cherries.xml", search("fruit"));
		assertEquals("cherries.xml", search("small red"));
		assertEquals("", search("banana"));
		// an index with stemming is made on this engine too (a new index empties the one Lucene
		// index of embedded mode, so this comes last)
		TestServer.query(m_session, "tig:create-collection('root', 'stems', 'texts', '', ())");
		assertEquals("true true", TestServer.query(m_session, FULL_TEXT + "(ft:create-index('tig:///texts/stems', "
			+ "<full-text xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' stemming='true'/>, true()), "
			+ "ft:has-index('tig:///texts/stems'))"));
	}

	@Test
	public void analyzingOnACollectionWithoutAnIndexIsRefusedAsNotFound() throws Exception {
		TestServer.query(m_session, "tig:create-collection('root', 'plain', 'texts', '', ())");
		String refused = TestServer.query(m_session, FULL_TEXT + "ft:analyze('tig:///texts/plain', 'red apples')");
		assertTrue(refused, refused.contains("was not found"));
	}

	@Test
	public void indexWithoutPatternsListsNone() throws Exception {
		assertEquals("", TestServer.query(m_session, FULL_TEXT + "ft:get-index-patterns('tig:///texts/fruit')"));
	}
}
