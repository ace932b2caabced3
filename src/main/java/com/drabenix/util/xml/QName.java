package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An expanded XML name: namespace URI (null for none) and local name. Every distinct name gets a
 * process-wide unique id when first seen, so names made with {@code new} and names taken from any
 * {@link QNameTable} agree on {@link #getUniqueId()} and compare equal by it; a table hands out one
 * shared instance per name, which callers may compare with {@code ==}. A namespace or local name of
 * {@code "*"} is a wildcard for {@link #matches(QName)}. A name made with {@code new} may be changed by its setters.
 */
public class QName implements Comparable<QName> {

	/** Canonical instances by Clark form, and by id. */
	private static final ConcurrentHashMap<String, QName> m_byKey = new ConcurrentHashMap<>();
	private static final List<QName> m_byId = new ArrayList<>();

	/** The wildcard {@code *:*}: matches every name. */
	public static final QName ANY = intern("*", "*");

	/** The name with no namespace and an empty local name. */
	public static final QName EMPTY = intern(null, "");

	private CharArrayReference m_namespaceURI;
	private CharArrayReference m_localName;
	private int m_uniqueId;
	/** Whether this is the shared instance of its name (which may not change). */
	private final boolean m_shared;

	/** The empty name. */
	public QName() {
		this(null, "");
	}

	/** A name in namespace {@code namespaceURI} (null or empty for none). */
	public QName(CharSequence namespaceURI, CharSequence localName) {
		m_shared = false;
		assume(intern(namespaceURI, localName));
	}

	private QName(CharArrayReference namespaceURI, CharArrayReference localName, int id) {
		m_namespaceURI = namespaceURI;
		m_localName = localName;
		m_uniqueId = id;
		m_shared = true;
	}

	private void assume(QName canonical) {
		if (m_shared)
			throw new UnsupportedOperationException("shared name " + this);
		m_namespaceURI = canonical.m_namespaceURI;
		m_localName = canonical.m_localName;
		m_uniqueId = canonical.m_uniqueId;
	}

	/** Changes the namespace of a name made with {@code new} (shared names of a table may not change). */
	public void setNamespace(CharSequence namespaceURI) {
		assume(intern(namespaceURI, m_localName));
	}

	/** Changes the local name of a name made with {@code new} (null: empty). */
	public void setLocalName(CharSequence localName) {
		assume(intern(m_namespaceURI, localName));
	}

	/** The shared instance of a name, registering it on first use. */
	static QName intern(CharSequence namespaceURI, CharSequence localName) {
		String ns = namespaceURI == null || namespaceURI.length() == 0 ? null : namespaceURI.toString();
		String local = localName == null ? "" : localName.toString();
		String key = ns == null ? local : '{' + ns + '}' + local;
		QName name = m_byKey.get(key);
		if (name != null)
			return name;
		synchronized (m_byId) {
			name = m_byKey.get(key);
			if (name == null) {
				// an empty local name is CharArrayReference.NULL_REFERENCE, which callers test by identity
				name = new QName(ns == null ? null : new CharString(ns),
					local.isEmpty() ? CharArrayReference.NULL_REFERENCE : new CharString(local), m_byId.size());
				m_byId.add(name);
				m_byKey.put(key, name);
			}
			return name;
		}
	}

	/** The shared instance with this id, or null. */
	static QName byId(int id) {
		synchronized (m_byId) {
			return id >= 0 && id < m_byId.size() ? m_byId.get(id) : null;
		}
	}

	/** Number of ids handed out so far (every id is below it). */
	static int count() {
		synchronized (m_byId) {
			return m_byId.size();
		}
	}

	public CharArrayReference getNamespaceURI() {
		return m_namespaceURI;
	}

	public CharArrayReference getLocalName() {
		return m_localName;
	}

	public int getUniqueId() {
		return m_uniqueId;
	}

	/** The Clark form {@code {uri}local}, or the local name alone when there is no namespace. */
	public CharArrayReference getClarkForm() {
		return m_namespaceURI == null ? m_localName : new CharString('{' + m_namespaceURI.toString() + '}' + m_localName);
	}

	/** Whether {@code name} fits this name, where {@code "*"} in either part of this name matches anything. */
	public boolean matches(QName name) {
		if (name == null)
			return false;
		if (name.m_uniqueId == m_uniqueId || this == ANY)
			return true;
		boolean nsMatch = m_namespaceURI != null && m_namespaceURI.equals("*")
			|| (m_namespaceURI == null ? name.m_namespaceURI == null : m_namespaceURI.equals(name.m_namespaceURI));
		return nsMatch && (m_localName.equals("*") || m_localName.equals(name.m_localName));
	}

	/** Whether this is the name {@code {namespaceURI}localName} (null or empty namespace for none). */
	public boolean equals(CharSequence namespaceURI, CharSequence localName) {
		boolean noNamespace = namespaceURI == null || namespaceURI.length() == 0;
		return (m_namespaceURI == null ? noNamespace : !noNamespace && m_namespaceURI.equals(namespaceURI))
			&& m_localName.equals(localName);
	}

	public boolean equals(Object o) {
		return o instanceof QName && ((QName) o).m_uniqueId == m_uniqueId;
	}

	public int hashCode() {
		return m_uniqueId;
	}

	public int compareTo(QName o) {
		int c = m_namespaceURI == null ? (o.m_namespaceURI == null ? 0 : -1)
			: o.m_namespaceURI == null ? 1 : m_namespaceURI.toString().compareTo(o.m_namespaceURI.toString());
		return c != 0 ? c : m_localName.toString().compareTo(o.m_localName.toString());
	}

	public String toString() {
		return getClarkForm().toString();
	}
}
