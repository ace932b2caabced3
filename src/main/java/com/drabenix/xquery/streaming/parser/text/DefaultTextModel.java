package com.drabenix.xquery.streaming.parser.text;

/**
 * Paragraphs end at blank lines, or at every line end.
 */
public class DefaultTextModel implements TextModel {
	private final boolean m_blankLines;

	/** blankLines: only a blank line (two line ends with only white space between) ends a paragraph. */
	public DefaultTextModel(boolean blankLines) {
		m_blankLines = blankLines;
	}

	public boolean isParagraphBreak(CharSequence text, int index) {
		if (!m_blankLines)
			return true;
		for (int i = index + 1; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '\n')
				return true;
			if (!Character.isWhitespace(c))
				return false;
		}
		return false;
	}
}
