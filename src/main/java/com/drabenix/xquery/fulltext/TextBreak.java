package com.drabenix.xquery.fulltext;

/**
 * Tells whether the word a WordIterator gave last starts a sentence or a paragraph.
 */
public class TextBreak {
	private boolean m_sentence;
	private boolean m_paragraph;

	public boolean isStartOfSentence() {
		return m_sentence;
	}

	public boolean isStartOfParagraph() {
		return m_paragraph;
	}

	/** Marks the start of a sentence, or of a paragraph (which also starts a sentence). */
	public void mark(boolean paragraph) {
		m_sentence = true;
		m_paragraph |= paragraph;
	}

	/** Clears the sentence mark, and the paragraph mark too when all. */
	public void reset(boolean all) {
		m_sentence = false;
		if (all)
			m_paragraph = false;
	}
}
