/*
 * Gathers the attributes of one start tag in three parallel lists that share an index, so entry i
 * of each list is one attribute. Values that arrive in parts are joined onto the last entry, and
 * store replays the entries in insertion order.
 */
package com.drabenix.xml.parser.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;

import java.util.ArrayList;

/**
 * A list of attributes collected from attribute events (prefixes, names and copied values).
 */
public class AttributeList implements Attributes {

	private final ArrayList<CharArrayReference> m_prefixes = new ArrayList<>();
	private final ArrayList<QName> m_names = new ArrayList<>();
	private final ArrayList<CharArrayReference> m_values = new ArrayList<>();

	/** Adds an attribute, or appends {@code value} to the last one when it continues it. */
	public void add(CharArrayReference prefix, QName name, CharArrayReference value, boolean continuing) {
		int last = m_names.size() - 1;
		// With no earlier attribute (last is -1), a continuing part starts a new entry instead.
		// Example: value "ab" followed by continuing "cd" leaves "abcd".
		if (continuing && last >= 0)
			m_values.set(last, new CharString(m_values.get(last) + value.toString()));
		else {
			m_prefixes.add(prefix == null ? null : new CharString(prefix));
			m_names.add(name);
			// The prefix and value are copied, and a null value is kept as empty text.
			m_values.add(new CharString(value == null ? "" : value.toString()));
		}
	}

	public void clear() {
		m_prefixes.clear();
		m_names.clear();
		m_values.clear();
	}

	public int size() {
		return m_names.size();
	}

	public CharArrayReference getValue(QName name) {
		int i = m_names.indexOf(name);
		return i < 0 ? null : m_values.get(i);
	}

	public void store(OutputSequence output, int depth) throws TLException {
		for (int i = 0; i < m_names.size(); i++)
			output.storeAttribute(0, m_prefixes.get(i), m_names.get(i), m_values.get(i), depth, null, null, true);
	}
}
