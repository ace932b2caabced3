package com.drabenix.xquery.fulltext.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.fulltext.WordIterator;
import com.drabenix.xquery.fulltext.language.English;
import com.drabenix.xquery.fulltext.language.TokenizerOptions;

/**
 * Splits the text held in a buffer into the words of a language. A word after '.', '!' or '?'
 * (or a SENTENCE mark) starts a sentence, one after a blank line (or a PARAGRAPH mark) a
 * paragraph; the first word starts both. While the text is open, a word that reaches its end is
 * held back, as more of it may follow.
 */
public abstract class AbstractTextIterator implements WordIterator {
	/** Marks in the text: the end of a sentence, of a paragraph. */
	protected static final char SENTENCE = '\u2028';
	protected static final char PARAGRAPH = '\u2029';

	protected final UnsyncStringBuffer m_text = new UnsyncStringBuffer();
	private final UnsyncStringBuffer m_word = new UnsyncStringBuffer();
	private int m_position;
	private TokenizerOptions m_options = TokenizerOptions.DEFAULT;
	private FTLanguage m_language = English.getInstance();
	private boolean m_sentence = true;
	private boolean m_paragraph = true;
	private boolean m_afterWord;

	public void initialize(QueryRuntime runtime, TokenizerOptions options, FTLanguage language) {
		m_options = options == null ? TokenizerOptions.DEFAULT : options;
		m_language = language == null ? English.getInstance() : language;
	}

	protected FTLanguage getLanguage() {
		return m_language;
	}

	/** Whether more text may still be appended. */
	protected abstract boolean isOpen();

	public CharArrayReference next(TextBreak textBreak) {
		final int n = m_text.length();
		int i = m_position;
		for (boolean newline = false; i < n && !m_language.isWordCharacter(m_text.charAt(i)); i++) {
			final char c = m_text.charAt(i);
			if (c == PARAGRAPH || (c == '\n' && newline))
				m_paragraph = m_sentence = true;
			else if (m_afterWord && (c == '.' || c == '!' || c == '?' || c == SENTENCE))
				m_sentence = true;
			newline = c == '\n' || (newline && Character.isWhitespace(c));
		}
		m_word.clear();
		int j = i;
		for (; j < n; j++) {
			final char c = m_text.charAt(j);
			if (m_language.isWordCharacter(c))
				m_word.append(c);
			else if (!(c == '-' && m_options.isReducingHyphenated() && (j + 1 >= n ? isOpen() : m_language.isWordCharacter(m_text.charAt(j + 1)))))
				break;
		}
		if (m_word.length() == 0 || (j >= n && isOpen())) {
			m_position = i;
			if (i >= n) {
				m_text.clear();
				m_position = 0;
			}
			return null;
		}
		m_position = j;
		if (textBreak != null && m_sentence)
			textBreak.mark(m_paragraph);
		m_sentence = m_paragraph = false;
		m_afterWord = true;
		return m_word;
	}
}
