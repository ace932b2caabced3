/*
 * Builds a Lucene index directly with a Lucene IndexWriter inside a temporary home, then reads it
 * back through the project's LuceneIndexReader and LuceneIndexSearcher. Before each test the home
 * property is pointed at the temporary folder, and it is restored afterwards, so the reader and
 * searcher find the index that newWriter made there. Each test closes its writer before reading,
 * so the added documents are committed and visible. Search text goes through FTOperandFactory
 * encoding, and the titles of the hits are collected.
 */
package com.drabenix.server.index.fulltext;

import static org.junit.Assert.assertEquals;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTOperandFactory;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * list-candidates on the file-system engine hands the encoded full-text operand to the Lucene
 * searcher: all the words of a search, a quoted phrase, and stems are found in the content the
 * writer indexed.
 */
public class LuceneIndexSearcherTest {
	/**
	 * Gives each test a new folder, deleted after it, so no index survives from one test to the
	 * next.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	/** The home that the test replaces with its folder, put back after it. */
	private String m_home;

	@Before
	public void setHome() {
		m_home = System.getProperty("tigerlogic.home");
		System.setProperty("tigerlogic.home", m_folder.getRoot().getPath());
	}

	@After
	public void restoreHome() {
		// System.setProperty throws on a null value, so a home that was unset before the test is
		// cleared instead.
		if (m_home == null)
			System.clearProperty("tigerlogic.home");
		else
			System.setProperty("tigerlogic.home", m_home);
	}

	/** A writer of a new index where the full-text reader and searcher of the home look for it. */
	private IndexWriter newWriter() throws IOException {
		File index = new File(m_folder.getRoot(), "database/collections/index");
		// The true argument creates the index anew. The English Snowball analyzer stems content
		// words, so "dogs" is indexed under the stem that a search for "dog" produces.
		return new IndexWriter(FSDirectory.open(index), new SnowballAnalyzer(Version.LUCENE_30, "English"), true,
			IndexWriter.MaxFieldLength.UNLIMITED);
	}

	private static void add(IndexWriter writer, String title, String content) throws IOException {
		Document document = new Document();
		// The title is stored and not analyzed, so the searcher hands it back verbatim in
		// fields[0].
		document.add(new Field(LuceneIndexWriter.TITLE_FIELD, title, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// The content is analyzed but not stored: it can be searched, never read back.
		document.add(new Field(LuceneIndexWriter.CONTENT_FIELD, content, Field.Store.NO, Field.Index.ANALYZED));
		document.add(new Field(LuceneIndexWriter.HAS_MULTIPLE_FIELD, "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		writer.addDocument(document);
	}

	private static String search(String text) {
		UnsyncStringBuffer encoded = new UnsyncStringBuffer();
		FTOperandFactory.getOperand(text).encode(encoded);
		// The language matches the writer's analyzer, so the query words are stemmed the same way
		// the content was.
		LuceneIndexSearcher searcher = new LuceneIndexSearcher(encoded.toString(), "English", "", false);
		StringBuilder titles = new StringBuilder();
		// The searcher fills these slots for each hit; only slot 0, the title, is read.
		String[] fields = new String[4];
		while (searcher.hasNext())
			if (searcher.next(fields))
				titles.append(fields[0]).append(' ');
		searcher.close();
		// The trim drops the trailing space; no hits gives "".
		return titles.toString().trim();
	}

	@Test
	public void theReaderListsEveryWordOfTheIndex() throws Exception {
		IndexWriter writer = newWriter();
		Document document = new Document();
		// The words are not analyzed, so the three terms are indexed exactly as written, all in
		// one document.
		for (String word : new String[] { "apple", "banana", "cherry" })
			document.add(new Field(LuceneIndexWriter.WORD_FIELD, word, Field.Store.NO, Field.Index.NOT_ANALYZED));
		writer.addDocument(document);
		writer.close();

		LuceneIndexReader reader = new LuceneIndexReader();
		// Called before the hasNext/next loop to start the term listing.
		reader.getAllTerms();
		StringBuilder words = new StringBuilder();
		while (reader.hasNext()) {
			String word = reader.next();
			if (word != null)
				words.append(word).append(' ');
		}
		reader.close();
		// The words come out in sorted term order.
		assertEquals("apple banana cherry", words.toString().trim());
	}

	@Test
	public void encodedOperandsFindTheIndexedDocuments() throws Exception {
		IndexWriter writer = newWriter();
		add(writer, "c/d1.xml", "The quick brown fox");
		add(writer, "c/d2.xml", "jumps over the lazy dogs");
		writer.close();

		assertEquals("c/d1.xml", search("fox"));
		// "quick fox" needs both words in one document: d1 has both.
		assertEquals("c/d1.xml", search("quick fox"));
		// "quick" is only in d1 and "lazy" only in d2, so nothing matches.
		assertEquals("", search("quick lazy"));
		assertEquals("c/d1.xml", search("\"quick brown\""));
		// A quoted phrase needs its words adjacent and in order; "brown quick" reverses them.
		assertEquals("", search("\"brown quick\""));
		assertEquals("c/d2.xml", search("dog"));
	}
}
