package com.drabenix.xml.parser.semtex;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.parser.common.AttributeList;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A reader of one XML vocabulary driven by a state machine: fed with events (it is an
 * {@code OutputSequence}) or by {@link #parse()}. The subclass registers the names it knows with
 * {@link #getQName} in {@link #setup()} (they are numbered from 1 in that order; a local name
 * {@code *} matches any element), and gives the machine: {@link #getStartStates()} holds pairs
 * (name number of an accepted root element, its state code), and row {@code code + 2} of
 * {@link #getStateMachine()}, indexed by name number, holds the state code of a child element or -1
 * when the child (and all inside it) is ignored. Each element with a state calls
 * {@link #startElementAction} (once its attributes are known), {@link #textAction} for its text and
 * {@link #endElementAction}, with its state code and the objects returned by the start actions of the
 * element and of its parent.
 */
public abstract class SemtexParser extends AbstractOutputSequence {

	/** An open element. */
	private static final class Open {
		int m_depth;
		int m_code;
		QName m_name;
		CharArrayReference m_prefix;
		Object m_data;
		boolean m_started;
	}

	private final ParserContext m_context;
	private final Reader m_reader;
	private final QNameTable m_nameTable;
	private final ArrayList<QName> m_names = new ArrayList<>();
	private final ArrayList<Open> m_stack = new ArrayList<>();
	private final AttributeList m_attributes = new AttributeList();
	private boolean m_setUp;
	private boolean m_continuing;

	protected SemtexParser() {
		this((Reader) null, null);
	}

	protected SemtexParser(ParserContext context) {
		this((Reader) null, context);
	}

	protected SemtexParser(InputStream stream) {
		this(stream, null);
	}

	protected SemtexParser(InputStream stream, ParserContext context) {
		this(new InputStreamReader(stream, StandardCharsets.UTF_8), context);
	}

	protected SemtexParser(Reader reader) {
		this(reader, null);
	}

	protected SemtexParser(Reader reader, ParserContext context) {
		m_reader = reader;
		m_context = context;
		m_nameTable = context != null && context.getNameTable() != null ? context.getNameTable() : new QNameTable();
	}

	/** Pairs (root element name number, state code). */
	protected abstract int[] getStartStates();

	/** Rows (state code + 2) of child state codes by name number. */
	protected abstract int[][] getStateMachine();

	/** Registers the names (with {@link #getQName}). */
	protected abstract void setup();

	/** Start of an element with state {@code state}; returns its data object. */
	protected abstract Object startElementAction(QName name, CharArrayReference qname, Attributes attributes,
		boolean emptyTag, int state, Object parentData) throws Exception;

	protected abstract void endElementAction(CharArrayReference prefix, QName name, int state, Object data,
		Object parentData) throws Exception;

	/** Text of an element; {@code last}: the text is complete with this part. */
	protected abstract void textAction(char[] chars, int start, int length, boolean last, int state, Object data,
		Object parentData) throws Exception;

	/** Registers and returns a name; its number is the count of names registered so far. */
	protected QName getQName(CharArrayReference namespaceURI, CharArrayReference localName) {
		QName name = m_nameTable.get(namespaceURI, localName);
		m_names.add(name);
		return name;
	}

	/** Reads the whole input given to the constructor. */
	public void parse() throws IOException, TLException {
		new XMLParser(this, m_reader, m_context).parse();
	}

	public QNameTable getNameTable() {
		return m_nameTable;
	}

	private int number(QName name) {
		if (!m_setUp) {
			m_setUp = true;
			setup();
		}
		int any = -1;
		for (int i = 0; i < m_names.size(); i++) {
			QName n = m_names.get(i);
			if (n.equals(name))
				return i + 1;
			if (any < 0 && n.getLocalName().equals("*"))
				any = i + 1;
		}
		return any;
	}

	private Open top() {
		return m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1);
	}

	private Object parentData(int index) {
		return index > 0 ? m_stack.get(index - 1).m_data : null;
	}

	/** Runs the pending start action of the innermost element. */
	private void start(boolean emptyTag) throws TLException {
		Open open = top();
		if (open == null || open.m_started)
			return;
		open.m_started = true;
		if (open.m_code >= 0) {
			CharArrayReference qname = new CharString(
				(open.m_prefix == null || open.m_prefix.length() == 0 ? "" : open.m_prefix + ":") + open.m_name.getLocalName());
			try {
				open.m_data = startElementAction(open.m_name, qname, m_attributes, emptyTag, open.m_code,
					parentData(m_stack.size() - 1));
			} catch (Exception e) {
				throw wrap(e);
			}
		}
		m_attributes.clear();
	}

	/** Ends the open elements of depth {@code depth} or more. */
	private void end(int depth) throws TLException {
		Open open = top();
		if (open != null && !open.m_started)
			start(depth <= open.m_depth);
		while ((open = top()) != null && open.m_depth >= depth) {
			m_stack.remove(m_stack.size() - 1);
			if (open.m_code >= 0)
				try {
					endElementAction(open.m_prefix, open.m_name, open.m_code, open.m_data, parentData(m_stack.size()));
				} catch (Exception e) {
					throw wrap(e);
				}
		}
	}

	private static TLException wrap(Exception e) {
		return e instanceof TLException ? (TLException) e : new TLException(e);
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean isNill) throws TLException {
		end(depth);
		Open parent = top(), open = new Open();
		open.m_depth = depth;
		open.m_name = name;
		open.m_prefix = prefix == null ? null : new CharString(prefix);
		open.m_code = -1;
		int number = number(name);
		if (parent == null) {
			int[] starts = getStartStates();
			for (int i = 0; i + 1 < starts.length; i += 2)
				if (starts[i] == number)
					open.m_code = starts[i + 1];
		} else if (parent.m_code >= 0 && number > 0) {
			int[] row = getStateMachine()[parent.m_code + 2];
			open.m_code = number < row.length ? row[number] : -1;
		}
		m_attributes.clear();
		m_stack.add(open);
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
		TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		Open open = top();
		if (open != null && !open.m_started && depth == open.m_depth + 1)
			m_attributes.add(prefix, name, value, m_continuing);
		m_continuing = !isComplete;
	}

	private void text(CharArrayReference value, int depth, boolean isComplete) throws TLException {
		end(depth);
		Open open = top();
		if (open == null || open.m_code < 0)
			return;
		try {
			textAction(value.getArray(), value.getOffset(), value.getLength(), isComplete, open.m_code, open.m_data,
				parentData(m_stack.size() - 1));
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		text(value, depth, isComplete);
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		text(value, depth, isComplete);
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete)
		throws TLException {
		text(value, depth, isComplete);
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		end(depth);
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
		CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		end(depth);
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		end(Integer.MIN_VALUE);
	}

	public void endDocument() throws TLException {
		end(Integer.MIN_VALUE);
	}

	public void setComplete() throws TLException {
		end(Integer.MIN_VALUE);
	}
}
