package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.io.StaticTextIterator;
import com.drabenix.xquery.fulltext.language.English;
import com.drabenix.xquery.fulltext.language.TokenizerOptions;
import com.drabenix.xquery.fulltext.operand.FTOperand;
import com.drabenix.xquery.fulltext.stopwords.FTStopWords;
import com.drabenix.xquery.fulltext.wildcard.WildcardAmendedLanguage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes full-text operands of search text and normalizes search text: its words in lower case,
 * without stop words.
 */
public final class FTOperandFactory {
	private static final FTLanguage SEARCH_LANGUAGE = new WildcardAmendedLanguage(English.getInstance());

	private FTOperandFactory() {}

	/** The words of the text, normalized (wildcards kept). */
	private static List<String> words(CharSequence text) {
		final List<String> words = new ArrayList<String>();
		final StaticTextIterator iterator = new StaticTextIterator(new XSString(text.toString()));
		iterator.initialize(null, TokenizerOptions.DEFAULT, SEARCH_LANGUAGE);
		final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
		for (CharArrayReference word = iterator.next(null); word != null; word = iterator.next(null))
			words.add(SEARCH_LANGUAGE.normalize(buffer, word).toString());
		return words;
	}

	/**
	 * The operand of a search text: its words, all required; text in double quotes is a phrase.
	 */
	public static FTOperand getOperand(CharSequence text) {
		final String s = text.toString().trim();
		final boolean phrase = s.length() > 1 && s.startsWith("\"") && s.endsWith("\"");
		return new Words(words(s), phrase, !phrase);
	}

	/**
	 * The search text normalized: its words in lower case separated by single spaces, stop words
	 * left out; the value itself when that changes nothing.
	 */
	public static CharArrayReference normalize(TypedValue text, boolean withStemming, FTStopWords stopWords) {
		final Word word = new Word();
		final UnsyncStringBuffer result = new UnsyncStringBuffer();
		for (String w : words(text)) {
			word.assume(new CharString(w));
			if (stopWords == null || !stopWords.contains(FTComparator.DEFAULT, word))
				(result.length() > 0 ? result.append(' ') : result).append(w);
		}
		return result.toString().equals(text.toString()) ? text : result;
	}

	/** Whether normalized text has no word left (all were stop words). */
	public static boolean isAllStopWords(CharArrayReference normalized) {
		return normalized == null || normalized.toString().trim().length() == 0;
	}

	/** Words searched for together (all or any of them), or as a phrase. */
	private static final class Words implements FTOperand {
		private final List<String> m_words;
		private final boolean m_phrase;
		private final boolean m_all;

		Words(List<String> words, boolean phrase, boolean all) {
			m_words = words;
			m_phrase = phrase;
			m_all = all;
		}

		/** One word stands for itself and the words it expands to (any of them); others are kept. */
		public FTOperand expand(QueryRuntime runtime, FTExpansion expansion, boolean withStemming) throws TLException {
			if (m_phrase || m_words.size() != 1 || expansion == null)
				return this;
			final Set<String> words = new LinkedHashSet<String>(m_words);
			final FTComparator comparator = new FTComparator(English.getInstance(), withStemming);
			for (Iterator<Word> i = expansion.expand(runtime, comparator, new Word(m_words.get(0))); i.hasNext();)
				words.add(i.next().getBasis().toString());
			return new Words(new ArrayList<String>(words), false, words.size() == 1);
		}

		public void encode(UnsyncStringBuffer buffer) {
			if (m_words.isEmpty())
				return;
			if (m_phrase) {
				buffer.append('W').append("  ").append((char)m_words.size());
				for (String word : m_words)
					buffer.append((char)word.length()).append(word);
				return;
			}
			buffer.append('w').append("  ");
			for (int i = 0; i < m_words.size(); i++)
				(i == 0 ? buffer : buffer.append("   ")).append((char)m_words.get(i).length()).append(m_words.get(i));
			if (m_words.size() > 1)
				buffer.append(m_all ? '&' : '|').append((char)m_words.size());
		}

		public boolean isWithWildcards() {
			for (String word : m_words)
				if (word.indexOf('*') >= 0 || word.indexOf('?') >= 0)
					return true;
			return false;
		}
	}
}
