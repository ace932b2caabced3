package com.drabenix.util.xml;

/**
 * Name table of a runtime or sequence: turns (namespace, local name) pairs, Clark forms and unique ids
 * into the shared {@link QName} instance of each name. All tables draw on one process-wide registry, so
 * ids taken from one table resolve in every other.
 */
public class QNameTable {

	/** The shared instance of the name {@code {namespaceURI}localName}. */
	public QName get(CharSequence namespaceURI, CharSequence localName) {
		return QName.intern(namespaceURI, localName);
	}

	/** Same as {@link #get(CharSequence, CharSequence)}. */
	public QName getName(CharSequence namespaceURI, CharSequence localName) {
		return QName.intern(namespaceURI, localName);
	}

	/** The name with this unique id, or null if no name has it. */
	public QName get(int uniqueId) {
		return QName.byId(uniqueId);
	}

	/** The name written in Clark form: {@code {uri}local} or a plain local name. */
	public QName get(CharSequence clarkForm) {
		String s = clarkForm.toString();
		int close = s.startsWith("{") ? s.indexOf('}') : -1;
		return close < 0 ? QName.intern(null, s) : QName.intern(s.substring(1, close), s.substring(close + 1));
	}

	/** The shared instance equal to {@code name}. */
	public QName add(QName name) {
		return name == null ? null : QName.byId(name.getUniqueId());
	}

	/** One more than the largest id handed out. */
	public int getSize() {
		return QName.count();
	}
}
