package com.drabenix.validation;

import com.drabenix.error.TLException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks one document, given as a stream of events in the order an output sequence delivers them: an
 * element start, then its namespace declarations and attributes, then its content. An element ends with
 * {@link #endElement()} or, when the events carry depths, with the next event at its depth or above. The
 * first event that breaks the rules throws a {@link com.drabenix.validation.exception.ValidationConstraint}.
 * An element is passed on to {@link #begin} once all its attributes are known.
 */
public abstract class DocumentValidator {

	private final AttributesImpl m_attributes = new AttributesImpl();
	private final List<String> m_namespaces = new ArrayList<String>();
	private final List<String[]> m_open = new ArrayList<String[]>();
	private final List<Integer> m_depths = new ArrayList<Integer>();
	private String[] m_pending;
	private int m_pendingDepth;

	public void startElement(CharSequence namespaceURI, CharSequence localName, CharSequence prefix)
			throws TLException {
		startElement(m_open.size() + (m_pending != null ? 1 : 0), namespaceURI, localName, prefix);
	}

	/** An element start at a depth; it first ends the open elements at that depth or deeper. */
	public void startElement(int depth, CharSequence namespaceURI, CharSequence localName, CharSequence prefix)
			throws TLException {
		close(depth);
		m_pending = new String[] { string(namespaceURI), localName.toString(), qualify(prefix, localName) };
		m_pendingDepth = depth;
	}

	/** A namespace declaration of the element just started. */
	public void namespace(CharSequence prefix, CharSequence namespaceURI) {
		m_namespaces.add(prefix == null ? "" : prefix.toString());
		m_namespaces.add(string(namespaceURI));
	}

	/** An attribute of the element just started. */
	public void attribute(CharSequence namespaceURI, CharSequence localName, CharSequence prefix,
			CharSequence value) {
		m_attributes.addAttribute(string(namespaceURI), localName.toString(), qualify(prefix, localName), "CDATA",
				value.toString());
	}

	public void text(CharSequence text) throws TLException {
		flush();
		characters(text);
	}

	/** Text at a depth (one below its element's); it first ends the open elements at that depth or deeper. */
	public void text(int depth, CharSequence text) throws TLException {
		close(depth);
		characters(text);
	}

	public void endElement() throws TLException {
		flush();
		String[] name = m_open.remove(m_open.size() - 1);
		m_depths.remove(m_depths.size() - 1);
		end(name[0], name[1], name[2]);
	}

	/** Ends the elements still open and the document. */
	public void endDocument() throws TLException {
		close(Integer.MIN_VALUE);
		finish();
	}

	private void close(int depth) throws TLException {
		flush();
		while (!m_depths.isEmpty() && m_depths.get(m_depths.size() - 1).intValue() >= depth)
			endElement();
	}

	private void flush() throws TLException {
		if (m_pending != null) {
			String[] name = m_pending;
			m_pending = null;
			m_open.add(name);
			m_depths.add(Integer.valueOf(m_pendingDepth));
			begin(name[0], name[1], name[2], m_attributes, m_namespaces);
			m_attributes.clear();
			m_namespaces.clear();
		}
	}

	private static String string(CharSequence namespaceURI) {
		return namespaceURI == null ? "" : namespaceURI.toString();
	}

	private static String qualify(CharSequence prefix, CharSequence localName) {
		return prefix == null || prefix.length() == 0 ? localName.toString() : prefix + ":" + localName;
	}

	/**
	 * An element with its attributes.
	 * @param namespaceURI the namespace, "" for none
	 * @param qualifiedName the name with its prefix, as a DTD names it
	 * @param namespaces the element's namespace declarations, prefix and URI in turn
	 */
	protected abstract void begin(String namespaceURI, String localName, String qualifiedName,
			Attributes attributes, List<String> namespaces) throws TLException;

	protected abstract void characters(CharSequence text) throws TLException;

	protected abstract void end(String namespaceURI, String localName, String qualifiedName) throws TLException;

	protected abstract void finish() throws TLException;
}
