/*
 * Wraps a FullText definition for a collection's full-text index and derives query settings from
 * it: word length limits, stemming, wildcards, the in-memory flag, language and stop words.
 * Language and stop words are resolved on first request and cached in fields, so later edits to
 * the FullText object do not change them. Stop words combine a word-length filter with the named
 * stop-word sets. List-based sets are merged into one SmallStopWordsSet, while algorithmic sets
 * are kept as separate parts.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.tlx.FullText;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.Word;
import com.drabenix.xquery.fulltext.language.English;
import com.drabenix.xquery.fulltext.language.FTLanguages;
import com.drabenix.xquery.fulltext.stopwords.CompoundStopWords;
import com.drabenix.xquery.fulltext.stopwords.EmptyStopWords;
import com.drabenix.xquery.fulltext.stopwords.FTStopWords;
import com.drabenix.xquery.fulltext.stopwords.ReferencedStopWordsSource;
import com.drabenix.xquery.fulltext.stopwords.SmallStopWordsSet;
import com.drabenix.xquery.fulltext.stopwords.WordLengthStopWords;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  Class to hold full text settings of a collection.
 */

public class FullTextIndex implements com.drabenix.xquery.tlx.fulltext.FullTextIndex
{
	public static final QName	FEATURE	= XQueryFeatures.register(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig",
			"full-text-index");

	/**
	 * The FullText constructor keeps the given object by reference, so getDefinition returns the
	 * same object that every getter reads.
	 */
	private final FullText		m_fullText;
	private FTStopWords			m_stopWords;
	private FTLanguage			m_language;

	public FullTextIndex()
	{
		m_fullText = new FullText();
		m_fullText.setLanguage(English.getInstance().getDefaultIdentifier().toString());
		// -1 stands for no minimum length, as getStopWords tests for a minimum of zero or more.
		m_fullText.setMinWordLength(-1);
	}

	public FullTextIndex(CharArrayReference language, boolean stemming,
			int wordLength)
	{
		m_fullText = new FullText();
		// A null language is stored as null and is later resolved by getLanguage to the default
		// comparator's language.
		m_fullText.setLanguage(language != null ? language.toString() : null);
		m_fullText.setStemming(stemming);
		m_fullText.setMinWordLength(wordLength);
	}

	public FullTextIndex(FullText fullText)
	{
		m_fullText = fullText;
	}

	@Override public final int getMinimumWordLength()
	{
		return m_fullText.getMinWordLength();
	}

	public int getMaximumWordLength()
	{
		return 64;
	}

	@Override public final boolean isInMemory()
	{
		return m_fullText.getInMemory();
	}

	@Override public final boolean isWithStemming()
	{
		return m_fullText.hasStemming();
	}

	@Override public final boolean isWithWildcards()
	{
		return m_fullText.getWildcards();
	}

	@Override public final FTLanguage getLanguage()
	{
		// Resolved once, and a null stored language falls back to the language of
		// FTComparator.DEFAULT.
		if (m_language == null)
		{
			String language = m_fullText.getLanguage();
			if (language == null)
			{
				m_language = FTComparator.DEFAULT.getLanguage();
			}
			else
			{
				m_language = FTLanguages.getLanguage(language);
			}
		}
		return m_language;
	}

	@Override public FTStopWords getStopWords(QueryRuntime queryRuntime)
			throws TLException
	{
		if (null == m_stopWords)
		{
			int minWordLength = getMinimumWordLength();
			int maxWordLength = getMaximumWordLength();
			// A length filter is built when either bound applies. With the maximum fixed at 64 the
			// second test holds, so a filter is created even for a minimum of -1.
			if ((minWordLength >= 0) || (maxWordLength < Integer.MAX_VALUE))
			{
				m_stopWords = new WordLengthStopWords(minWordLength,
						maxWordLength);
			}
			int stopWordCount = m_fullText.getStopWordsCount();
			if (stopWordCount > 0)
			{
				// A compound is needed once there is more than one part, counting the length
				// filter.
				if ((stopWordCount > 1) || (m_stopWords != null))
				{
					MutableBoolean algorithmicIndicator = new MutableBoolean(
							false);
					FTStopWords source = null;
					List<FTStopWords> stopWords = new ArrayList<FTStopWords>();
					if (m_stopWords != null)
					{
						stopWords.add(m_stopWords);
					}
					for (int index = 0; index < stopWordCount; ++index)
					{
						FTStopWords part = compileStopWords(queryRuntime,
								m_fullText.getStopWords(index), source,
								algorithmicIndicator);
						// Algorithmic sets stay separate parts, while list sets all merge into the
						// first list set, which is added only once. Example: a length filter plus
						// sets A (list), B (algorithmic) and C (list) gives the parts [length,
						// A+C, B].
						if (algorithmicIndicator.getBooleanValue())
						{
							stopWords.add(part);
						}
						else
						{
							if (null == source)
							{
								// remember
								source = part;
								// later non-algorithmic sets are merged into this one
								stopWords.add(part);
							}
						}
					}
					FTStopWords[] parts = new FTStopWords[stopWords.size()];
					stopWords.toArray(parts);
					m_stopWords = new CompoundStopWords(parts);
				}
				else
				{
					m_stopWords = compileStopWords(queryRuntime, m_fullText
							.getStopWords(0), null, null);
				}
			}
			// With no length filter and no named sets, an empty set is cached, so this work is not
			// repeated.
			if (null == m_stopWords)
			{
				m_stopWords = EmptyStopWords.getInstance();
			}
		}
		return m_stopWords;
	}

	public final FullText getDefinition()
	{
		return m_fullText;
	}

	public final boolean isCompatibleWith(FullText other)
	{
		// Compatibility means equal definitions, and null is never compatible.
		return ((other != null) && m_fullText.equals(other));
	}

	private FTStopWords compileStopWords(final QueryRuntime runtime,
			String setName, FTStopWords source, MutableBoolean algorithmic)
			throws TLException
	{
		ReferencedStopWordsSource ref = new ReferencedStopWordsSource(setName);
		algorithmic.setBooleanValue(ref.isAlgorithmic());
		if (algorithmic.getBooleanValue())
		{
			return ref.getAlgorithm();
		}
		else
		{
			// Reusing source puts the words of every list set after the first into the same set.
			SmallStopWordsSet set = (null == source) ? new SmallStopWordsSet()
					: (SmallStopWordsSet) source;
			Word word = new Word();
			// Words are read for the index language, so getLanguage is resolved while the stop
			// words are filled.
			Iterator<CharArrayReference> iterator = ref.iterator(runtime,
					getLanguage());
			while (iterator.hasNext())
			{
				word.assume(iterator.next());
				set.include(FTComparator.DEFAULT, word);
			}
			return set;
		}
	}
}
