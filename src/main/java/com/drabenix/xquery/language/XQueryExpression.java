package com.drabenix.xquery.language;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.compile.Sequence;

/**
 * A fragment of query text: the enclosed expression of an extension expression (with the compiled
 * expression once the parser has it) or an option string handed to a plan step.
 */
public class XQueryExpression {

	private final String m_text;
	private final Sequence m_compiled;

	public XQueryExpression(CharArrayReference text) {
		this(text == null ? "" : text.toString(), null);
	}

	public XQueryExpression(String text, Sequence compiled) {
		m_text = text;
		m_compiled = compiled;
	}

	/** The compiled expression, or null for a plain text fragment. */
	public Sequence getSequence() {
		return m_compiled;
	}

	public String toString() {
		return m_text;
	}
}
