package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.error.DynamicException;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiver of a result as constructors and queries push it: items, or the events of nodes
 * being constructed. Outside any element or document an item is a result item; inside, items
 * become content by the rules of XQuery constructors (adjacent atomic values joined by a space,
 * document nodes replaced by their children, attributes only before other content). The sink
 * also declares the namespaces that element and attribute names need but that are not in scope.
 * Subclasses receive the resulting events.
 */
public abstract class Sink {

	private static final QName XMLNS = new QName(null, "xmlns");
	private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

	/** Open elements and documents, innermost last. */
	private final List<Frame> m_open = new ArrayList<Frame>();
	private boolean m_afterAtomic;
	/** The node id of the source event of the next node, or -1 (see {@link #setSourceId}). */
	protected int m_sourceId = -1;

	private static final class Frame {
		final boolean m_isElement;
		final List<String> m_namespaces = new ArrayList<String>(2);
		final List<QName> m_attributes = new ArrayList<QName>(2);
		boolean m_hasContent;

		Frame(boolean isElement) {
			m_isElement = isElement;
		}
	}

	// ------------------------------------------------------------- events for subclasses

	protected abstract void onDocument(String uri, PropertyAccessor properties) throws TLException;

	protected abstract void onEndDocument() throws TLException;

	protected abstract void onElement(QName name, String prefix) throws TLException;

	protected abstract void onNamespace(String prefix, String uri) throws TLException;

	protected abstract void onAttribute(QName name, String prefix, String value) throws TLException;

	protected abstract void onText(String value) throws TLException;

	protected abstract void onComment(String value) throws TLException;

	protected abstract void onPI(String target, String value) throws TLException;

	protected abstract void onEndElement() throws TLException;

	/** An atomic value as a result item. */
	protected abstract void onAtomic(Atomic value) throws TLException;

	/** A parentless attribute node as a result item. */
	protected abstract void onAttributeItem(QName name, String prefix, String value) throws TLException;

	/** A node as a result item, when the subclass keeps nodes instead of copying their events. */
	protected boolean onNode(NodeItem node) throws TLException {
		return false;
	}

	/** Gives the node id the source's event of the next node carries (reading stored documents). */
	public void setSourceId(int id) {
		m_sourceId = id;
	}

	// ------------------------------------------------------------- construction

	/** Whether an element or document is being constructed. */
	public boolean isInside() {
		return !m_open.isEmpty();
	}

	public void startDocument(String uri, PropertyAccessor properties) throws TLException {
		content();
		m_open.add(new Frame(false));
		m_afterAtomic = false;
		onDocument(uri, properties);
	}

	public void endDocument() throws TLException {
		m_open.remove(m_open.size() - 1);
		m_afterAtomic = false;
		onEndDocument();
	}

	public void startElement(QName name, String prefix) throws TLException {
		content();
		m_open.add(new Frame(true));
		m_afterAtomic = false;
		onElement(name, prefix);
		if (name.getNamespaceURI() != null || prefix != null && !prefix.isEmpty() || inScope("") != null)
			fixup(prefix == null ? "" : prefix, uriOf(name));
	}

	public void endElement() throws TLException {
		m_open.remove(m_open.size() - 1);
		m_afterAtomic = false;
		onEndElement();
	}

	/** Declares a namespace on the element being constructed. */
	public void namespace(String prefix, String uri) throws TLException {
		String bound = inScope(prefix);
		if (uri.equals(bound == null && prefix.isEmpty() ? "" : bound))
			return;
		top().m_namespaces.add(prefix);
		top().m_namespaces.add(uri);
		onNamespace(prefix, uri);
	}

	public void attribute(QName name, String prefix, String value) throws TLException {
		Frame top = m_open.isEmpty() ? null : top();
		if (top == null || !top.m_isElement) {
			throw DynamicException.construction("XPTY0004", "an attribute node (" + name + ") cannot be a "
				+ (top == null ? "top-level item here" : "child of a document"));
		}
		if (top.m_hasContent)
			throw DynamicException.construction("XQTY0024", "attribute " + name + " follows the content of its element");
		if (name.equals(XMLNS) || name.getNamespaceURI() != null && name.getNamespaceURI().equals(XMLNS_URI))
			throw DynamicException.construction("XQDY0044", "an attribute cannot be named " + name);
		if (top.m_attributes.contains(name))
			throw DynamicException.construction("XQDY0025", "the element has two attributes named " + name);
		top.m_attributes.add(name);
		m_afterAtomic = false;
		if (name.getNamespaceURI() != null) {
			String uri = name.getNamespaceURI().toString();
			for (int n = 0; prefix == null || prefix.isEmpty() || declaredOtherwise(top, prefix, uri); n++)
				prefix = "ns" + n;
			fixup(prefix, uri);
		}
		onAttribute(name, prefix, value);
	}

	public void text(String value) throws TLException {
		if (value.isEmpty())
			return;
		content();
		m_afterAtomic = false;
		onText(value);
	}

	/** Text that came as a CDATA section. */
	public void cdata(String value) throws TLException {
		if (value.isEmpty())
			return;
		content();
		m_afterAtomic = false;
		onCData(value);
	}

	/** A CDATA section: text unless a subclass keeps it as a section. */
	protected void onCData(String value) throws TLException {
		onText(value);
	}

	public void comment(String value) throws TLException {
		content();
		m_afterAtomic = false;
		onComment(value);
	}

	public void pi(String target, String value) throws TLException {
		content();
		m_afterAtomic = false;
		onPI(target, value);
	}

	/** Ends the content of one enclosed expression: atomic values after it start a new text. */
	public void separate() {
		m_afterAtomic = false;
	}

	/** Adds an item: a result item at the top level, content inside a constructor. */
	public void item(Object item) throws TLException {
		if (item instanceof Atomic) {
			if (m_open.isEmpty()) {
				onAtomic((Atomic) item);
				return;
			}
			String text = ((Atomic) item).stringValue();
			if (m_afterAtomic)
				text = " " + text;
			if (!text.isEmpty()) {
				content();
				onText(text);
			}
			m_afterAtomic = true;
			return;
		}
		NodeItem node = (NodeItem) item;
		if (m_open.isEmpty() && onNode(node))
			return;
		copy(node, !m_open.isEmpty());
	}

	/** Copies a node's events (a document node as its children when inside a constructor). */
	public void copy(NodeItem node, boolean asContent) throws TLException {
		switch (node.getKind()) {
		case NodeTypes.DOCUMENT:
			if (!asContent)
				startDocument(node.getTree() == null ? null : node.getTree().getDocumentURI(),
					node.getTree() == null ? null : node.getTree().getProperties());
			for (NodeItem child : node.getChildren())
				copy(child, true);
			if (!asContent)
				endDocument();
			break;
		case NodeTypes.ELEMENT:
			startElement(node.getName(), node.getPrefix());
			final List<String> seen = new ArrayList<String>();
			declareAll(node, seen);
			if (m_open.size() == 1 || !asContent)
				for (NodeItem n = node.getParent(); n != null; n = n.getParent())
					declareAll(n, seen);
			for (NodeItem attribute : node.getAttributes())
				attribute(attribute.getName(), attribute.getPrefix(), attribute.getValue());
			for (NodeItem child : node.getChildren())
				copy(child, true);
			endElement();
			break;
		case NodeTypes.ATTRIBUTE:
			if (m_open.isEmpty())
				onAttributeItem(node.getName(), node.getPrefix(), node.getValue());
			else
				attribute(node.getName(), node.getPrefix(), node.getValue());
			break;
		case NodeTypes.TEXT:
			if (node.isCData())
				cdata(node.getValue());
			else
				text(node.getValue());
			break;
		case NodeTypes.COMMENT:
			comment(node.getValue());
			break;
		case NodeTypes.PROCESSING_INSTRUCTION:
			pi(node.getName().getLocalName().toString(), node.getValue());
			break;
		default:
			break;
		}
		m_afterAtomic = false;
	}

	/** Declares the element's bindings of the prefixes not in seen, which a nearer element bound. */
	private void declareAll(NodeItem element, List<String> seen) throws TLException {
		List<String> namespaces = element.getNamespaces();
		for (int i = 0; i < namespaces.size(); i += 2)
			if (!seen.contains(namespaces.get(i))) {
				seen.add(namespaces.get(i));
				namespace(namespaces.get(i), namespaces.get(i + 1));
			}
	}

	private Frame top() {
		return m_open.get(m_open.size() - 1);
	}

	private void content() {
		if (!m_open.isEmpty())
			top().m_hasContent = true;
	}

	/** Whether the element of the frame binds the prefix to another URI than uri. */
	private static boolean declaredOtherwise(Frame frame, String prefix, String uri) {
		for (int i = 0; i < frame.m_namespaces.size(); i += 2)
			if (frame.m_namespaces.get(i).equals(prefix) && !frame.m_namespaces.get(i + 1).equals(uri))
				return true;
		return false;
	}

	private static String uriOf(QName name) {
		return name.getNamespaceURI() == null ? "" : name.getNamespaceURI().toString();
	}

	/** The URI bound to the prefix by the constructed elements, or null. */
	private String inScope(String prefix) {
		for (int f = m_open.size() - 1; f >= 0; f--) {
			List<String> namespaces = m_open.get(f).m_namespaces;
			for (int i = namespaces.size() - 2; i >= 0; i -= 2)
				if (namespaces.get(i).equals(prefix))
					return namespaces.get(i + 1);
		}
		return null;
	}

	private void fixup(String prefix, String uri) throws TLException {
		String bound = inScope(prefix);
		if (bound == null ? !(prefix.isEmpty() && uri.isEmpty()) : !bound.equals(uri))
			namespace(prefix, uri);
	}
}
