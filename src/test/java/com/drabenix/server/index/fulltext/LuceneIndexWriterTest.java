package com.drabenix.server.index.fulltext;

import static org.junit.Assert.assertEquals;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTOperandFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Lucene writer's housekeeping, the recurring event the file-system engine schedules: what is
 * added stays unseen by searches until a pass finds the writer idle for more than 5 seconds or
 * holding more than 200 changes, and closes it.
 */
public class LuceneIndexWriterTest {

	@ClassRule
	public static TemporaryFolder m_home = new TemporaryFolder();

	@BeforeClass
	public static void home() {
		// the writer opens the index under the home when it is first used
		System.setProperty("tigerlogic.home", m_home.getRoot().getPath());
	}

	private static int found(String word) {
		UnsyncStringBuffer encoded = new UnsyncStringBuffer();
		FTOperandFactory.getOperand(word).encode(encoded);
		LuceneIndexSearcher searcher = new LuceneIndexSearcher(encoded.toString(), "English", "", false);
		int found = 0;
		String[] fields = new String[4];
		while (searcher.hasNext())
			if (searcher.next(fields))
				found++;
		searcher.close();
		return found;
	}

	@Test(timeout = 30000)
	public void aPassCommitsAfterIdleTimeOrManyChanges() throws Exception {
		LuceneIndexWriter writer = LuceneIndexWriter.getInstance();
		writer.addDocument("c/fox.xml", "the quick brown fox", null, false, "", "");
		writer.doExecute();
		assertEquals(0, found("fox"));
		for (int i = 0; i < 200; i++)
			writer.addDocument("c/dog" + i + ".xml", "lazy dogs", null, false, "", "");
		writer.doExecute();
		assertEquals(1, found("fox"));

		writer.addDocument("c/turtle.xml", "a slow turtle", null, false, "", "");
		writer.doExecute();
		assertEquals(0, found("turtle"));
		Thread.sleep(5100);
		writer.doExecute();
		assertEquals(1, found("turtle"));
	}
}
