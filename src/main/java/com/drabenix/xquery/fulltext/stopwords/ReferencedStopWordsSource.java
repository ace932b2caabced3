package com.drabenix.xquery.fulltext.stopwords;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A stop-word set named in a full-text definition: "#none" (no stop words, the only algorithmic
 * set), a URI (with a scheme) of a text of words, or the words themselves, separated by white
 * space or commas.
 */
public class ReferencedStopWordsSource {
	private final String m_name;

	public ReferencedStopWordsSource(String name) {
		m_name = name == null ? "" : name.trim();
	}

	/** Whether the set is computed rather than listed. */
	public boolean isAlgorithmic() {
		return m_name.startsWith("#");
	}

	/** The computed set of an algorithmic name. */
	public FTStopWords getAlgorithm() throws TLException {
		if (m_name.equals("#none"))
			return EmptyStopWords.getInstance();
		throw QueryIOException.uriNotLoaded(null, m_name);
	}

	/** The listed words. */
	public Iterator<CharArrayReference> iterator(QueryRuntime runtime, FTLanguage language) throws TLException {
		String text = m_name;
		if (m_name.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
			try (InputStream in = runtime.read(new CharString(m_name))) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			catch (IOException e) {
				throw QueryIOException.uriNotLoaded(e, m_name);
			}
		}
		final List<CharArrayReference> words = new ArrayList<CharArrayReference>();
		for (String word : text.split("[\\s,]+"))
			if (word.length() > 0)
				words.add(new CharString(word));
		return words.iterator();
	}
}
