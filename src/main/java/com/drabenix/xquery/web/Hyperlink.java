package com.drabenix.xquery.web;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * A hyperlink found in a document: its URL (reused from one link to the next).
 */
public class Hyperlink {
	private CharArrayReference m_url;

	public void setURL(CharArrayReference url) {
		m_url = url == null ? null : new CharString(url);
	}

	/** The URL, or null before it is known. */
	public CharArrayReference getURL() {
		return m_url;
	}

	public void reset() {
		m_url = null;
	}

	@Override
	public String toString() {
		return String.valueOf(m_url);
	}
}
