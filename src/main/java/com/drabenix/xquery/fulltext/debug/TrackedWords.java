/*
 * Collects tokenised words into one list per search context and writes them as a tig:tracked-words
 * tree of tig:document and tig:word elements. All three methods are synchronized on the instance,
 * so recording and output may run on different threads.
 */
package com.drabenix.xquery.fulltext.debug;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the words tokenised while indexing, per document (search context), for diagnostics:
 * written as tig:tracked-words with one tig:document per context holding its tig:word elements.
 */
public class TrackedWords {
	/**
	 * Lists are kept in creation order; only the last one receives new words.
	 */
	private final List<List<String>> m_contexts = new ArrayList<List<String>>();

	/** Words from now on belong to a new document. */
	public synchronized void onNewSearchContext() {
		m_contexts.add(new ArrayList<String>());
	}

	public synchronized void onTokenizeWord(CharArrayReference word) {
		// A word arriving before any context was started opens one, so no word is dropped.
		if (m_contexts.isEmpty())
			onNewSearchContext();
		m_contexts.get(m_contexts.size() - 1).add(word.toString());
	}

	public synchronized void output(QueryRuntime runtime, OutputSequence output) throws TLException {
		final QNameTable names = runtime.getNameTable();
		final QName root = names.get(Namespaces.TIG_URI.toString(), "tracked-words");
		final QName document = names.get(Namespaces.TIG_URI.toString(), "document");
		final QName word = names.get(Namespaces.TIG_URI.toString(), "word");
		// Node ids count up from 1 in write order: one context with one word gives root 1,
		// namespace 2, document 3, word 4, text 5.
		int id = 0;
		// The integer after the name is the depth: root 0, namespace and documents 1, words 2,
		// their text 3.
		output.storeElement(++id, Namespaces.TIG_PREFIX, root, 0, null, m_contexts.isEmpty());
		output.storeNamespace(++id, Namespaces.TIG_PREFIX, Namespaces.TIG_URI, 1, null, true);
		for (List<String> words : m_contexts) {
			output.storeElement(++id, Namespaces.TIG_PREFIX, document, 1, null, words.isEmpty());
			for (String w : words) {
				output.storeElement(++id, Namespaces.TIG_PREFIX, word, 2, null, false);
				output.storeText(++id, new CharString(w), 3, true);
			}
		}
	}
}
