/*
 * Iterates the words of one fixed string; it is never open, so a trailing word is returned at
 * once.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.xml.types.XSString;

/**
 * The words of a given text.
 */
public class StaticTextIterator extends AbstractTextIterator {
	public StaticTextIterator(XSString text) {
		if (text != null && !text.isEmpty())
			m_text.append(text);
	}

	protected boolean isOpen() {
		return false;
	}
}
