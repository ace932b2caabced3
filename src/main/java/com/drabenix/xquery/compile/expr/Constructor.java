/*
 * Builds XQuery nodes in two ways that share name and value evaluation. push streams element and
 * document events into a sink; for other kinds it emits events when the sink is inside a node, and
 * one standalone node otherwise. iterate builds elements and documents by pushing into a
 * TreeBuilder, and creates other kinds as single NodeItems. The factories set the fields direct
 * constructors need, while computed constructors rely on setPrefix and setNamespaces before
 * evaluation. Text and Enclosed are the pieces of direct content.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.dynamic.Casting;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.NodeItem;
import com.drabenix.xquery.dynamic.NodeTree;
import com.drabenix.xquery.dynamic.QNameValue;
import com.drabenix.xquery.dynamic.Sink;
import com.drabenix.xquery.dynamic.TreeBuilder;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.parser.NamespaceContext;

import java.util.Collections;
import java.util.List;

/**
 * A node constructor, direct (&lt;a b="{x}"&gt;...&lt;/a&gt;) or computed (element, attribute, text,
 * comment, processing-instruction, document). Pushed into a sink, an element streams its events;
 * evaluated for its value, it builds a new tree.
 */
public final class Constructor extends Expression {

	private final int m_kind;
	private QName m_name;
	private String m_prefix;
	private Expression m_nameExpression;
	private Expression m_content;
	/**
	 * Holds flat pairs that push reads two at a time. It stays empty unless directElement sets it.
	 */
	private List<String> m_declared = Collections.emptyList();
	/**
	 * The attribute constructors of a direct element, pushed before its content.
	 */
	private Expression[] m_attributes = new Expression[0];
	/** The parts of a direct attribute value (text and enclosed expressions), else null. */
	private Expression[] m_parts;
	/**
	 * Used only to resolve a string-valued computed name, and set through setNamespaces.
	 */
	private NamespaceContext m_namespaces;

	public Constructor(int kind, QName name, Expression nameExpression, Expression content) {
		m_kind = kind;
		m_name = name;
		m_nameExpression = nameExpression;
		m_content = content;
	}

	/** A direct element constructor. */
	public static Constructor directElement(QName name, String prefix, List<String> declared, List<Expression> attributes,
		Expression content) {
		Constructor element = new Constructor(NodeTypes.ELEMENT, name, null, content);
		element.m_prefix = prefix;
		element.m_declared = declared;
		element.m_attributes = attributes.toArray(new Expression[attributes.size()]);
		return element;
	}

	/** A direct attribute of the value parts. */
	public static Constructor directAttribute(QName name, String prefix, Expression[] parts) {
		Constructor attribute = new Constructor(NodeTypes.ATTRIBUTE, name, null, null);
		attribute.m_prefix = prefix;
		attribute.m_parts = parts;
		return attribute;
	}

	/** Literal text of a direct constructor. */
	public static Expression text(String text) {
		return new Text(text);
	}

	/** An enclosed expression of direct element content. */
	public static Expression enclosed(Expression content) {
		return new Enclosed(content);
	}

	/** The prefix of a computed constructor's literal name (null: none). */
	public void setPrefix(String prefix) {
		m_prefix = prefix;
	}

	/** The namespaces to resolve a computed name with. */
	public void setNamespaces(NamespaceContext namespaces) {
		m_namespaces = namespaces;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		if (m_nameExpression != null)
			m_nameExpression = m_nameExpression.analyze(scope);
		if (m_content != null)
			m_content = m_content.analyze(scope);
		if (m_parts != null)
			analyze(m_parts, scope);
		analyze(m_attributes, scope);
		return this;
	}

	// ----------------------------------------------------------------- evaluation

	/** The name and prefix of the node. */
	private QNameValue name(Env env) throws TLException {
		// A literal name keeps the prefix given by the factory or by setPrefix.
		if (m_nameExpression == null)
			return new QNameValue(m_prefix, m_name);
		Atomic value = m_nameExpression.evaluateAtomic(env);
		if (value == null)
			throw TypeException.mismatch("an empty sequence", "a name for a constructor");
		// A QName value is taken as it is, without the checks below.
		if (value.getValue() instanceof QNameValue)
			return (QNameValue) value.getValue();
		if (!value.isStringLike())
			throw TypeException.mismatch(value.toString(), "a name for a constructor");
		// White space around the string is ignored.
		String lexical = value.stringValue().trim();
		// A processing-instruction target must be an NCName and never gets a namespace.
		if (m_kind == NodeTypes.PROCESSING_INSTRUCTION) {
			if (!Casting.isNCName(lexical))
				throw DynamicException.construction("XQDY0041", "invalid processing-instruction target " + lexical);
			return new QNameValue(null, new QName(null, lexical));
		}
		// The name is split at its first colon, so "x:a" gives prefix x and local a. Both parts
		// must be NCNames, so "x:a:b" fails on the local part.
		int colon = lexical.indexOf(':');
		String prefix = colon < 0 ? null : lexical.substring(0, colon);
		String local = colon < 0 ? lexical : lexical.substring(colon + 1);
		if (!Casting.isNCName(local) || prefix != null && !Casting.isNCName(prefix))
			throw DynamicException.construction("XQDY0074", "invalid name " + lexical);
		// A prefix resolves through m_namespaces. Without a prefix, only an element takes the
		// default element namespace, so an unprefixed attribute has none.
		String uri = prefix != null ? m_namespaces.lookup(prefix)
			: m_kind == NodeTypes.ELEMENT ? m_namespaces.getDefaultElementNamespace() : null;
		if (prefix != null && uri == null)
			throw DynamicException.construction("XQDY0074", "undeclared prefix in " + lexical);
		return new QNameValue(prefix, new QName(uri, local));
	}

	/** The string value of content: atomized items joined by spaces (null for no item). */
	private static String join(Iter items) throws TLException {
		// Staying null until the first item lets callers tell no items apart from items whose
		// string values are empty.
		StringBuilder s = null;
		for (Object item = items.next(); item != null; item = items.next()) {
			String part = Atomizer.toAtomic(item).stringValue();
			// Each item is atomized, so the items 1 and "b" give "1 b".
			if (s == null)
				s = new StringBuilder(part);
			else
				s.append(' ').append(part);
		}
		return s == null ? null : s.toString();
	}

	private String value(Env env) throws TLException {
		// A direct attribute concatenates its parts with no separator, joining only within each
		// enclosed part. For example, text "a" then {(1, 2)} gives "a1 2". This branch never
		// returns null.
		if (m_parts != null) {
			StringBuilder s = new StringBuilder();
			for (Expression part : m_parts) {
				if (part instanceof Text)
					s.append(((Text) part).m_text);
				else {
					String value = join(part.iterate(env));
					if (value != null)
						s.append(value);
				}
			}
			return s.toString();
		}
		return m_content == null ? null : join(m_content.iterate(env));
	}

	public void push(Env env, Sink sink) throws TLException {
		switch (m_kind) {
		case NodeTypes.ELEMENT:
			QNameValue element = name(env);
			// An empty prefix is passed to the sink as null.
			sink.startElement(element.getName(), element.getPrefix().isEmpty() ? null : element.getPrefix());
			for (int i = 0; i < m_declared.size(); i += 2)
				sink.namespace(m_declared.get(i), m_declared.get(i + 1));
			// Namespace declarations, then attributes, go out before the content.
			for (Expression attribute : m_attributes)
				attribute.push(env, sink);
			m_content.push(env, sink);
			sink.endElement();
			return;
		case NodeTypes.DOCUMENT:
			sink.startDocument(null, null);
			m_content.push(env, sink);
			sink.endDocument();
			return;
		default:
			// Outside any node, an attribute, text, comment or processing instruction is built as
			// a standalone node by iterate and emitted as one item.
			if (!sink.isInside()) {
				Object node = iterate(env).next();
				if (node != null)
					sink.item(node);
				return;
			}
			String value = value(env);
			switch (m_kind) {
			// An attribute with no value gets the empty string.
			case NodeTypes.ATTRIBUTE:
				QNameValue attribute = name(env);
				sink.attribute(attribute.getName(), attribute.getPrefix().isEmpty() ? null : attribute.getPrefix(),
					value == null ? "" : value);
				break;
			case NodeTypes.TEXT:
				// Text content with no items emits no text event.
				if (value != null)
					sink.text(value);
				break;
			case NodeTypes.COMMENT:
				sink.comment(comment(value));
				break;
			default:
				sink.pi(name(env).getName().getLocalName().toString(), pi(value));
				break;
			}
		}
	}

	private static String comment(String value) throws TLException {
		String s = value == null ? "" : value;
		// Content containing "--" anywhere or ending in "-" is rejected with XQDY0072. No content
		// gives an empty comment.
		if (s.contains("--") || s.endsWith("-"))
			throw DynamicException.construction("XQDY0072", "a comment cannot contain '--' or end with '-'");
		return s;
	}

	private static String pi(String value) throws TLException {
		// Leading white space of the content is dropped before the "?>" check.
		String s = value == null ? "" : value.replaceFirst("^\\s+", "");
		if (s.contains("?>"))
			throw DynamicException.construction("XQDY0026", "a processing instruction cannot contain '?>'");
		return s;
	}

	public Iter iterate(Env env) throws TLException {
		NodeItem node;
		switch (m_kind) {
		case NodeTypes.ELEMENT:
		case NodeTypes.DOCUMENT:
			TreeBuilder builder = new TreeBuilder();
			push(env, builder);
			// The builder receives the one node that push started, and its first item is taken as
			// the result.
			return Iter.of(builder.getItems().get(0));
		case NodeTypes.ATTRIBUTE:
			// The value is evaluated before the name, so content errors are raised first.
			String value = value(env);
			QNameValue attribute = name(env);
			node = new NodeItem(NodeTypes.ATTRIBUTE, attribute.getName(),
				attribute.getPrefix().isEmpty() ? null : attribute.getPrefix(), value == null ? "" : value);
			break;
		case NodeTypes.TEXT:
			String text = value(env);
			// A text constructor over no items yields no node, matching the push path.
			if (text == null)
				return Iter.EMPTY;
			node = new NodeItem(NodeTypes.TEXT, null, null, text);
			break;
		case NodeTypes.COMMENT:
			node = new NodeItem(NodeTypes.COMMENT, null, null, comment(value(env)));
			break;
		default:
			node = new NodeItem(NodeTypes.PROCESSING_INSTRUCTION, name(env).getName(), null, pi(value(env)));
			break;
		}
		// Each standalone node gets its own new tree.
		node.setTree(new NodeTree(null, null, null));
		return Iter.of(node);
	}

	public int getCount() {
		return 1;
	}

	public String toString() {
		return "constructor " + NodeTypes.getNameById(m_kind) + (m_name == null ? "" : " " + m_name);
	}

	/** Literal text of a direct constructor (boundary white space already dropped). */
	static final class Text extends Expression {
		final String m_text;

		Text(String text) {
			m_text = text;
		}

		public Expression analyze(StaticScope scope) {
			return this;
		}

		/**
		 * Pushed, the text becomes a text event; iterated, it becomes a string value.
		 */
		public void push(Env env, Sink sink) throws TLException {
			sink.text(m_text);
		}

		public Iter iterate(Env env) {
			return Iter.of(Atomic.of(m_text));
		}

		public String toString() {
			return '"' + m_text + '"';
		}
	}

	/** An enclosed expression of element content: its atomic values are joined by spaces. */
	static final class Enclosed extends Expression {
		private Expression m_content;

		Enclosed(Expression content) {
			m_content = content;
		}

		public Expression analyze(StaticScope scope) throws TLException {
			m_content = m_content.analyze(scope);
			return this;
		}

		public void push(Env env, Sink sink) throws TLException {
			// The separate calls mark both ends of the enclosed content in the sink's stream.
			sink.separate();
			m_content.push(env, sink);
			sink.separate();
		}

		public Iter iterate(Env env) throws TLException {
			return m_content.iterate(env);
		}

		public String toString() {
			return "{" + m_content + "}";
		}
	}
}
