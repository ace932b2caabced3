/*
 * Wraps another full-text listener and, after forwarding each callback to it, reports tokenized
 * words and each new document to a TrackedWords recorder. A null recorder makes it a plain
 * pass-through.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.DelegatingFullTextListener;
import com.drabenix.xquery.fulltext.FullTextListener;
import com.drabenix.xquery.fulltext.Word;
import com.drabenix.xquery.fulltext.debug.TrackedWords;

/**
 * This class filters full-text listener callbacks, in order to track specific
 * words.
 */
class FullTextTracker extends DelegatingFullTextListener
{
	private final TrackedWords m_trackedWords;

	FullTextTracker(TrackedWords trackedWords, FullTextListener wrapped)
	{
		super(wrapped);
		m_trackedWords = trackedWords;
	}

	public @Override void notifyOfWord(int position, Word word)
			throws TLException
	{
		// Forwarding comes first, so the wrapped listener sees the word even if tracking throws.
		super.notifyOfWord(position, word);
		if (m_trackedWords != null)
		{
			m_trackedWords.onTokenizeWord(word.getBasis());
		}
	}

	public @Override void beginDocument(QueryRuntime queryRuntime,
			CharArrayReference baseUriText, PropertyAccessor accessor)
			throws TLException
	{
		super.beginDocument(queryRuntime, baseUriText, accessor);
		if (m_trackedWords != null)
		{
			m_trackedWords.onNewSearchContext();
		}
	}
}
