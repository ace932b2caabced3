/*
 * Builds pending update primitives without changing any node. iterate takes the Updates list from
 * the execution, checks the target for the kind in m_kind and records an insert, a delete, a
 * replacement, a new value or a new name. The result is always the empty sequence. Every kind
 * except delete needs exactly one target node, checked by single. Rename takes a QName value as it
 * is, or resolves a string through lexical against the query's namespaces.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.NodeItem;
import com.drabenix.xquery.dynamic.QNameValue;
import com.drabenix.xquery.dynamic.Updates;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.parser.NamespaceContext;

import java.util.List;

/**
 * The update expressions insert, delete, replace (value of) and rename: each adds its primitive to
 * the execution's pending update list and yields the empty sequence.
 */
public final class UpdateExpr extends Expression {

	/**
	 * These kinds index the names in toString, and RENAME is the default branch of iterate.
	 */
	public static final int INSERT = 0, DELETE = 1, REPLACE = 2, REPLACE_VALUE = 3, RENAME = 4;
	/**
	 * These are the Updates constants themselves, passed straight to Updates.insert. iterate
	 * treats every code up to INTO_LAST as an "into" form, so their order in Updates matters.
	 */
	public static final int INTO = Updates.INSERT_INTO, INTO_FIRST = Updates.INSERT_FIRST, INTO_LAST = Updates.INSERT_LAST,
		BEFORE = Updates.INSERT_BEFORE, AFTER = Updates.INSERT_AFTER;

	/**
	 * m_position is read only for INSERT.
	 */
	private final int m_kind, m_position;
	private Expression m_target, m_source;

	/**
	 * @param position where an insert goes (INTO...AFTER)
	 * @param source the inserted or replacing content, the new value or the new name
	 */
	public UpdateExpr(int kind, int position, Expression target, Expression source) {
		m_kind = kind;
		m_position = position;
		m_target = target;
		m_source = source;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_target = m_target.analyze(scope);
		// m_source may be null, and delete never reads it.
		if (m_source != null)
			m_source = m_source.analyze(scope);
		return this;
	}

	private NodeItem single(Env env) throws TLException {
		List<Object> targets = m_target.evaluate(env);
		// Zero items, several items or a single atomic value are each rejected, and the message
		// gives the item count.
		if (targets.size() != 1 || !(targets.get(0) instanceof NodeItem))
			throw TypeException.mismatch(targets.size() + " items", "a single target node of an update");
		return (NodeItem) targets.get(0);
	}

	public Iter iterate(Env env) throws TLException {
		Updates updates = env.getExecution().getUpdates();
		switch (m_kind) {
		case INSERT: {
			// The content is evaluated before the target, so an error in the content is raised
			// first.
			List<Object> content = m_source.evaluate(env);
			NodeItem target = single(env);
			// An "into" insert needs an element or document target, while before and after need a
			// parent to insert under.
			boolean into = m_position <= INTO_LAST;
			if (into && target.getKind() != NodeTypes.ELEMENT && target.getKind() != NodeTypes.DOCUMENT)
				throw new TypeException(30005, "XUTY0005", "the target of insert into must be an element or document");
			if (!into && target.getParent() == null)
				throw new DynamicException(50029, "XUDY0029", "the target of insert before/after has no parent");
			updates.insert(m_position, target, content);
			break;
		}
		case DELETE: {
			// Delete accepts any number of target nodes, including none, and records each one as
			// it is read.
			Iter targets = m_target.iterate(env);
			for (Object target = targets.next(); target != null; target = targets.next()) {
				if (!(target instanceof NodeItem))
					throw new TypeException(30007, "XUTY0007", "the target of delete must be nodes");
				updates.delete((NodeItem) target);
			}
			break;
		}
		case REPLACE:
			updates.replace(single(env), m_source.evaluate(env));
			break;
		case REPLACE_VALUE: {
			NodeItem target = single(env);
			StringBuilder value = new StringBuilder();
			Iter items = Atomizer.atomize(m_source.iterate(env));
			for (Object item = items.next(); item != null; item = items.next())
				value.append(value.length() > 0 ? " " : "").append(((Atomic) item).stringValue());
			updates.replaceValue(target, value.toString());
			break;
		}
		default: {
			NodeItem target = single(env);
			Atomic name = m_source.evaluateAtomic(env);
			if (name == null)
				throw TypeException.mismatch("an empty sequence", "the new name of rename");
			// Any atomic value other than a QName becomes its trimmed string, which is then parsed
			// as a lexical QName.
			updates.rename(target, name.getValue() instanceof QNameValue ? (QNameValue) name.getValue()
				: lexical(env, name.stringValue().trim()));
			break;
		}
		}
		return Iter.EMPTY;
	}

	/** A lexical QName resolved against the query's namespaces. */
	private static QNameValue lexical(Env env, String lexical) throws TLException {
		// The namespace context is found by its class. If it is absent or of another type, every
		// prefix is undeclared.
		Object namespaces = env.getExecution().getValue(NamespaceContext.class);
		int colon = lexical.indexOf(':');
		// A name without a colon has neither prefix nor namespace. For "p:item", the prefix is
		// "p", the local name is "item" and the URI comes from lookup("p").
		if (colon < 0)
			return new QNameValue(null, new QName(null, lexical));
		String prefix = lexical.substring(0, colon);
		String uri = namespaces instanceof NamespaceContext ? ((NamespaceContext) namespaces).lookup(prefix) : null;
		if (uri == null)
			throw new DynamicException(50074, "XQDY0074", "undeclared prefix in " + lexical);
		return new QNameValue(prefix, new QName(uri, lexical.substring(colon + 1)));
	}

	public String toString() {
		return new String[] { "insert", "delete", "replace", "replace value of", "rename" }[m_kind] + " " + m_target;
	}
}
