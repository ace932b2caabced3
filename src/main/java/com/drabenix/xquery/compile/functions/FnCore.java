/*
 * Registers the fn: functions on sequences, nodes, booleans, QNames and documents with Library,
 * each as a lambda that gets the dynamic environment and the argument expressions unevaluated, so
 * every body decides how much of each argument to evaluate. The bodies share a few static helpers:
 * node() picks a node argument or falls back to the context item, integer() and number() cast one
 * atomic argument, numbers() and extreme() feed the aggregates, and document() caches loaded
 * documents on the Execution. Because of that cache, fn:doc and fn:doc-available see the same
 * documents for a URI within one execution.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.expr.PathExpr;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.dynamic.Casting;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Execution;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.NodeItem;
import com.drabenix.xquery.dynamic.Operations;
import com.drabenix.xquery.dynamic.QNameValue;
import com.drabenix.xquery.dynamic.Values;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.parser.NamespaceContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fn: functions on sequences, nodes, booleans, QNames and documents (accessors, aggregates,
 * fn:doc and fn:collection, errors).
 */
final class FnCore {

	private FnCore() {
	}

	/**
	 * Defines an fn: function taking min to max arguments; the body gets the argument expressions
	 * and evaluates them itself.
	 */
	private static void fn(String local, int min, int max, Library.Body body) {
		Library.define(Namespaces.FN_URI, local, min, max, body);
	}

	/**
	 * Same as fn() but through Library.defineCollated; the bodies registered this way read only
	 * the arguments before the optional last one.
	 */
	private static void collated(String local, int min, int max, Library.Body body) {
		Library.defineCollated(Namespaces.FN_URI, local, min, max, body);
	}

	/** The node of an optional node argument (the context item when absent), or null for (). */
	static NodeItem node(Env env, Expression[] a, int index, String function) throws TLException {
		// With no argument at this index the context item is used, and contextItem gets the
		// function name as "name()" for its message; a null result is treated as the empty
		// sequence from here on.
		Object item = a.length > index ? a[index].evaluateItem(env) : env.contextItem(function + "()");
		// Null passes through as (); only an item that is present and not a node is a type error.
		if (item != null && !(item instanceof NodeItem))
			throw TypeException.mismatch("an atomic value", "a node for " + function);
		return (NodeItem) item;
	}

	static void register() {
		// accessors
		fn("node-name", 1, 1, (env, a) -> {
			// A node whose getName() is null gives () rather than a QName, and the prefix is kept
			// next to the name in the QNameValue.
			NodeItem n = node(env, a, 0, "node-name");
			return n == null || n.getName() == null ? Iter.EMPTY
				: Iter.of(new Atomic(DataTypes.QNAME, new QNameValue(n.getPrefix(), n.getName())));
		});
		fn("nilled", 1, 1, (env, a) -> {
			NodeItem n = node(env, a, 0, "nilled");
			// Only element nodes get a boolean, and it is always false; () and every other node
			// kind give ().
			return n == null || n.getKind() != NodeTypes.ELEMENT ? Iter.EMPTY : Library.bool(false);
		});
		fn("string", 0, 1, (env, a) -> {
			// () or a missing context item gives the zero-length string; any other item is
			// atomized first, so a node yields the string value of its typed value.
			Object item = a.length > 0 ? a[0].evaluateItem(env) : env.contextItem("string()");
			return Iter.of(Atomic.of(item == null ? "" : Atomizer.toAtomic(item).stringValue()));
		});
		fn("data", 1, 1, (env, a) -> Atomizer.atomize(a[0].iterate(env)));
		fn("base-uri", 0, 1, (env, a) -> {
			NodeItem n = node(env, a, 0, "base-uri");
			if (n == null)
				return Iter.EMPTY;
			// The URI comes from the tree of the node's root; when that tree or its URI is
			// missing, the static base URI of the execution is used, and () results only when both
			// are missing.
			String uri = n.getRoot().getTree() == null ? null : n.getRoot().getTree().getDocumentURI();
			if (uri == null && env.getExecution().getBaseURI() != null)
				uri = env.getExecution().getBaseURI().toString();
			return uri == null ? Iter.EMPTY : Iter.of(new Atomic(DataTypes.ANY_URI, uri));
		});
		fn("document-uri", 1, 1, (env, a) -> {
			NodeItem n = node(env, a, 0, "document-uri");
			// Only a document node that has a tree with a document URI gives a result; every other
			// node, and (), gives ().
			String uri = n == null || n.getKind() != NodeTypes.DOCUMENT || n.getTree() == null ? null : n.getTree().getDocumentURI();
			return uri == null ? Iter.EMPTY : Iter.of(new Atomic(DataTypes.ANY_URI, uri));
		});
		fn("static-base-uri", 0, 0, (env, a) -> {
			return env.getExecution().getBaseURI() == null ? Iter.EMPTY
				: Iter.of(new Atomic(DataTypes.ANY_URI, env.getExecution().getBaseURI().toString()));
		});
		fn("default-collation", 0, 0, (env, a) -> Iter.of(Atomic.of(Library.CODEPOINT_COLLATION)));

		// errors and tracing
		fn("error", 0, 3, (env, a) -> {
			// Without arguments the code is FOER0000; with one, its value must be a QNameValue,
			// and only the local name of that QName is passed on, the namespace being dropped.
			Atomic code = a.length > 0 ? a[0].evaluateAtomic(env) : null;
			String name = code == null ? "FOER0000" : ((QNameValue) code.getValue()).getName().getLocalName().toString();
			String description = a.length > 1 ? Library.string(env, a[1]) : "error raised by fn:error";
			// This body always throws, so the lambda never returns a sequence.
			throw DynamicException.raised(name, description);
		});
		fn("trace", 2, 2, (env, a) -> {
			// The whole first argument is evaluated into a list so it can both be logged (as the
			// list's toString) and returned unchanged.
			List<Object> value = a[0].evaluate(env);
			env.getExecution().getSystemLog().info(Library.string(env, a[1]) + ": " + value);
			return Iter.of(value);
		});

		// booleans
		fn("true", 0, 0, (env, a) -> Library.bool(true));
		fn("false", 0, 0, (env, a) -> Library.bool(false));
		fn("not", 1, 1, (env, a) -> Library.bool(!a[0].effectiveBoolean(env)));
		fn("boolean", 1, 1, (env, a) -> Library.bool(a[0].effectiveBoolean(env)));

		// sequences
		fn("empty", 1, 1, (env, a) -> Library.bool(a[0].iterate(env).next() == null));
		// fn:empty just above and fn:exists here ask the iterator for a single item; next()
		// returning null means the sequence has no items.
		fn("exists", 1, 1, (env, a) -> Library.bool(a[0].iterate(env).next() != null));
		fn("count", 1, 1, (env, a) -> {
			Iter items = a[0].iterate(env);
			// Counts by draining the iterator into a long, so no list of the items is built.
			long count = 0;
			while (items.next() != null)
				count++;
			return Library.one(Atomic.of(count));
		});
		collated("index-of", 2, 3, (env, a) -> {
			// The search value is one atomic; positions count from 1 over the atomized sequence,
			// e.g. index-of((10, 20, 10), 10) gives (1, 3).
			Atomic search = a[1].evaluateAtomic(env);
			List<Object> result = new ArrayList<Object>();
			Iter items = Atomizer.atomize(a[0].iterate(env));
			long position = 0;
			for (Object item = items.next(); item != null; item = items.next()) {
				position++;
				if (Operations.same((Atomic) item, search))
					result.add(Atomic.of(position));
			}
			return Iter.of(result);
		});
		collated("distinct-values", 1, 2, (env, a) -> {
			List<Object> result = new ArrayList<Object>();
			Iter items = Atomizer.atomize(a[0].iterate(env));
			// Each new item is compared with every value kept so far, so the first of equal values
			// is kept and the order of first occurrence is preserved; the labeled continue skips
			// the add on a match.
			next: for (Object item = items.next(); item != null; item = items.next()) {
				for (Object seen : result)
					if (Operations.same((Atomic) seen, (Atomic) item))
						continue next;
				result.add(item);
			}
			return Iter.of(result);
		});
		fn("insert-before", 3, 3, (env, a) -> {
			List<Object> target = a[0].evaluate(env);
			long position = integer(env, a[1]);
			List<Object> inserts = a[2].evaluate(env);
			// The position is clamped into the list: e.g. with three target items, position 0
			// gives index 0 (insert at the front) and position 9 gives index 3 (append).
			int index = (int) Math.max(0, Math.min(target.size(), position - 1));
			List<Object> result = new ArrayList<Object>(target.subList(0, index));
			result.addAll(inserts);
			result.addAll(target.subList(index, target.size()));
			return Iter.of(result);
		});
		fn("remove", 2, 2, (env, a) -> {
			List<Object> target = new ArrayList<Object>(a[0].evaluate(env));
			long position = integer(env, a[1]);
			// Positions outside 1..size, including 0 and negatives, leave the sequence as it was.
			if (position >= 1 && position <= target.size())
				target.remove((int) position - 1);
			return Iter.of(target);
		});
		fn("reverse", 1, 1, (env, a) -> {
			List<Object> items = new ArrayList<Object>(a[0].evaluate(env));
			java.util.Collections.reverse(items);
			return Iter.of(items);
		});
		fn("subsequence", 2, 3, (env, a) -> {
			List<Object> items = a[0].evaluate(env);
			double start = number(env, a[1]);
			double length = a.length > 2 ? number(env, a[2]) : Double.POSITIVE_INFINITY;
			List<Object> result = new ArrayList<Object>();
			// Start and length are rounded as fn:round does, and the item at 1-based position i is
			// kept when first <= i < end; e.g. start 1.5 and length 2 give first 2 and end 4, so
			// items 2 and 3. Without a length, end is infinite and every item from first on is
			// kept.
			double first = round(start), end = first + round(length);
			for (int i = 1; i <= items.size(); i++)
				if (i >= first && i < end)
					result.add(items.get(i - 1));
			return Iter.of(result);
		});
		fn("unordered", 1, 1, (env, a) -> a[0].iterate(env));
		fn("zero-or-one", 1, 1, (env, a) -> {
			// The three cardinality checks evaluate the whole sequence to learn its size, then
			// return the same items unchanged.
			List<Object> items = a[0].evaluate(env);
			if (items.size() > 1)
				throw DynamicException.cardinality("FORG0003", "fn:zero-or-one called with " + items.size() + " items");
			return Iter.of(items);
		});
		fn("one-or-more", 1, 1, (env, a) -> {
			List<Object> items = a[0].evaluate(env);
			if (items.isEmpty())
				throw DynamicException.cardinality("FORG0004", "fn:one-or-more called with an empty sequence");
			return Iter.of(items);
		});
		fn("exactly-one", 1, 1, (env, a) -> {
			List<Object> items = a[0].evaluate(env);
			if (items.size() != 1)
				throw DynamicException.cardinality("FORG0005", "fn:exactly-one called with " + items.size() + " items");
			return Iter.of(items);
		});
		// Both sequences are fully evaluated and compared by the list form of deepEqual below.
		collated("deep-equal", 2, 3, (env, a) -> Library.bool(deepEqual(a[0].evaluate(env), a[1].evaluate(env))));

		// aggregates
		fn("sum", 1, 2, (env, a) -> {
			// An empty input gives the second argument when there is one, otherwise the integer 0;
			// values are then added left to right, so a single value comes back as it is.
			List<Object> values = numbers(env, a[0]);
			if (values.isEmpty())
				return a.length > 1 ? a[1].iterate(env) : Library.one(Atomic.of(0));
			Atomic total = (Atomic) values.get(0);
			for (int i = 1; i < values.size(); i++)
				total = Operations.arithmetic(Operations.PLUS, total, (Atomic) values.get(i));
			return Library.one(total);
		});
		fn("avg", 1, 1, (env, a) -> {
			List<Object> values = numbers(env, a[0]);
			if (values.isEmpty())
				return Iter.EMPTY;
			Atomic total = (Atomic) values.get(0);
			for (int i = 1; i < values.size(); i++)
				total = Operations.arithmetic(Operations.PLUS, total, (Atomic) values.get(i));
			// The total is divided by the count as an integer atomic, e.g. (1, 2, 3, 4) totals 10
			// and is divided by 4.
			return Library.one(Operations.arithmetic(Operations.DIV, total, Atomic.of(values.size())));
		});
		// The sign picks the direction in extreme: 1 keeps the greater value, -1 the smaller.
		collated("max", 1, 2, (env, a) -> extreme(env, a[0], 1));
		collated("min", 1, 2, (env, a) -> extreme(env, a[0], -1));

		// context
		fn("position", 0, 0, (env, a) -> {
			// The context item returned here is discarded; the call is made for what contextItem
			// does when there is no focus, with "position()" for its message.
			env.contextItem("position()");
			return Library.one(Atomic.of(env.getPosition()));
		});
		fn("last", 0, 0, (env, a) -> {
			env.contextItem("last()");
			return Library.one(Atomic.of(env.getSize()));
		});

		// nodes
		fn("name", 0, 1, (env, a) -> {
			// () or a node without a name gives the zero-length string, never ().
			NodeItem n = node(env, a, 0, "name");
			return Library.one(Atomic.of(n == null || n.getName() == null ? "" : n.getLexicalName()));
		});
		fn("local-name", 0, 1, (env, a) -> {
			NodeItem n = node(env, a, 0, "local-name");
			return Library.one(Atomic.of(n == null || n.getName() == null ? "" : n.getName().getLocalName().toString()));
		});
		fn("namespace-uri", 0, 1, (env, a) -> {
			NodeItem n = node(env, a, 0, "namespace-uri");
			// A missing node, name or namespace gives the zero-length xs:anyURI, not ().
			String uri = n == null || n.getName() == null || n.getName().getNamespaceURI() == null ? ""
				: n.getName().getNamespaceURI().toString();
			return Library.one(new Atomic(DataTypes.ANY_URI, uri));
		});
		fn("number", 0, 1, (env, a) -> {
			// () and values that cannot be cast to xs:double give NaN instead of an error, e.g.
			// "abc" gives NaN while "12" gives 12.
			Object item = a.length > 0 ? a[0].evaluateItem(env) : env.contextItem("number()");
			if (item == null)
				return Library.one(Atomic.of(Double.NaN));
			Atomic value = Atomizer.toAtomic(item);
			return Library.one(Casting.castable(value, DataTypes.DOUBLE) ? Casting.cast(value, DataTypes.DOUBLE) : Atomic.of(Double.NaN));
		});
		fn("lang", 1, 2, (env, a) -> {
			// Both languages are lowercased with Locale.ROOT and match when equal or when the
			// attribute value starts with the language and a hyphen, e.g. "en" matches "en" and
			// "EN-us" but not "english".
			String lang = Library.string(env, a[0]).toLowerCase(Locale.ROOT);
			QName xmlLang = new QName(Namespaces.XML_URI, "lang");
			// Walks from the node up through getParent(), looking at elements only; the first
			// xml:lang found decides even when it does not match, and () or no xml:lang gives
			// false.
			for (NodeItem n = node(env, a, 1, "lang"); n != null; n = n.getParent()) {
				NodeItem attribute = n.getKind() == NodeTypes.ELEMENT ? n.getAttribute(xmlLang) : null;
				if (attribute != null) {
					String value = attribute.getValue().toLowerCase(Locale.ROOT);
					return Library.bool(value.equals(lang) || value.startsWith(lang + "-"));
				}
			}
			return Library.bool(false);
		});
		fn("root", 0, 1, (env, a) -> {
			NodeItem n = node(env, a, 0, "root");
			return n == null ? Iter.EMPTY : Iter.of(n.getRoot());
		});
		// fn:id and fn:idref share ids(), the flag choosing which attributes are matched and what
		// is collected.
		fn("id", 1, 2, (env, a) -> ids(env, a, false));
		fn("idref", 1, 2, (env, a) -> ids(env, a, true));

		// QNames
		fn("QName", 2, 2, (env, a) -> {
			String uri = Library.string(env, a[0]), lexical = Library.string(env, a[1]);
			// The part after the first colon must be an NCName; with a colon the URI must also be
			// non-empty and the prefix an NCName, so ("", "a:b") fails while ("", "b") gives a
			// name in no namespace.
			int colon = lexical.indexOf(':');
			if (!Casting.isNCName(lexical.substring(colon + 1)) || colon >= 0 && (uri.isEmpty()
				|| !Casting.isNCName(lexical.substring(0, colon))))
				throw new DynamicException(20006, "FOCA0002", "invalid QName " + lexical + " in namespace [" + uri + "]");
			// A missing prefix is stored as null and an empty URI as a null namespace.
			return Library.one(new Atomic(DataTypes.QNAME, new QNameValue(colon < 0 ? null : lexical.substring(0, colon),
				new QName(uri.isEmpty() ? null : uri, lexical.substring(colon + 1)))));
		});
		fn("resolve-QName", 2, 2, (env, a) -> {
			// () for the lexical form returns before the element argument is evaluated.
			Atomic lexical = a[0].evaluateAtomic(env);
			if (lexical == null)
				return Iter.EMPTY;
			NodeItem element = node(env, a, 1, "resolve-QName");
			// The lexical form is trimmed; without a colon the prefix is the zero-length string,
			// and a null lookup is an error only for a non-empty prefix, the name then having a
			// null namespace.
			String s = lexical.stringValue().trim();
			int colon = s.indexOf(':');
			String prefix = colon < 0 ? "" : s.substring(0, colon);
			String uri = element.lookupNamespace(prefix);
			if (uri == null && !prefix.isEmpty())
				throw new DynamicException(20011, "FONS0004", "no namespace for the prefix " + prefix);
			return Library.one(new Atomic(DataTypes.QNAME, new QNameValue(prefix, new QName(uri, s.substring(colon + 1)))));
		});
		fn("prefix-from-QName", 1, 1, (env, a) -> {
			Atomic q = a[0].evaluateAtomic(env);
			// () gives an empty prefix here, and an empty prefix gives () as the result.
			String prefix = q == null ? "" : ((QNameValue) q.getValue()).getPrefix();
			return prefix.isEmpty() ? Iter.EMPTY : Library.one(new Atomic(DataTypes.NCNAME, prefix));
		});
		fn("local-name-from-QName", 1, 1, (env, a) -> {
			Atomic q = a[0].evaluateAtomic(env);
			return q == null ? Iter.EMPTY : Library.one(new Atomic(DataTypes.NCNAME,
				((QNameValue) q.getValue()).getName().getLocalName().toString()));
		});
		fn("namespace-uri-from-QName", 1, 1, (env, a) -> {
			Atomic q = a[0].evaluateAtomic(env);
			if (q == null)
				return Iter.EMPTY;
			QName name = ((QNameValue) q.getValue()).getName();
			// A name in no namespace gives the zero-length xs:anyURI, not ().
			return Library.one(new Atomic(DataTypes.ANY_URI, name.getNamespaceURI() == null ? "" : name.getNamespaceURI().toString()));
		});
		fn("namespace-uri-for-prefix", 2, 2, (env, a) -> {
			String uri = node(env, a, 1, "namespace-uri-for-prefix").lookupNamespace(Library.string(env, a[0]));
			// A prefix bound to nothing or to the empty string gives ().
			return uri == null || uri.isEmpty() ? Iter.EMPTY : Library.one(new Atomic(DataTypes.ANY_URI, uri));
		});
		fn("in-scope-prefixes", 1, 1, (env, a) -> {
			// The xml prefix is listed first. getNamespaces() is read as a flat list of pairs,
			// prefix at even index and URI after it; walking from the element up, the nearest
			// declaration of a prefix wins, and one with an empty URI blocks that prefix in the
			// ancestors without being listed itself.
			List<Object> prefixes = new ArrayList<Object>();
			List<String> seen = new ArrayList<String>();
			prefixes.add(Atomic.of("xml"));
			for (NodeItem n = node(env, a, 0, "in-scope-prefixes"); n != null; n = n.getParent())
				for (int i = 0; i < n.getNamespaces().size(); i += 2) {
					String prefix = n.getNamespaces().get(i);
					if (!seen.contains(prefix)) {
						seen.add(prefix);
						if (!n.getNamespaces().get(i + 1).isEmpty())
							prefixes.add(Atomic.of(prefix));
					}
				}
			return Iter.of(prefixes);
		});

		// documents
		fn("doc", 1, 1, (env, a) -> {
			Atomic uri = a[0].evaluateAtomic(env);
			if (uri == null)
				return Iter.EMPTY;
			// Of the documents loaded for the URI only the first is returned, and null when the
			// load gave none.
			List<Object> documents = document(env.getExecution(), uri.stringValue());
			return Iter.of(documents.isEmpty() ? null : documents.get(0));
		});
		fn("doc-available", 1, 1, (env, a) -> {
			Atomic uri = a[0].evaluateAtomic(env);
			if (uri == null)
				return Library.bool(false);
			try {
				// Asked of the queriable first: loading a missing native document reports an error.
				Queriable queriable = env.getExecution().getQueriable(new CharString(uri.stringValue()));
				// documentExists is asked with a null argument; only DOES_NOT_EXIST answers false
				// at once, any other status falls through to a real load through document(), whose
				// result is then cached.
				if (queriable != null && queriable.documentExists(env.getExecution(), null) == DocumentStatus.DOES_NOT_EXIST)
					return Library.bool(false);
				return Library.bool(!document(env.getExecution(), uri.stringValue()).isEmpty());
			} catch (TLException e) {
				// Any TLException, including a failed load, is reported as false instead of being
				// raised.
				return Library.bool(false);
			}
		});
		fn("put", 2, 2, (env, a) -> {
			// Only document and element nodes are accepted; the node goes to the execution's
			// updates together with the string of the second argument, and the call itself returns
			// ().
			NodeItem node = node(env, a, 0, "put");
			if (node == null || node.getKind() != NodeTypes.DOCUMENT && node.getKind() != NodeTypes.ELEMENT)
				throw new TypeException(30004, "FOUP0001", "fn:put stores a document or element node");
			env.getExecution().getUpdates().put(node, Library.string(env, a[1]));
			return Iter.EMPTY;
		});
		fn("collection", 0, 1, (env, a) -> {
			// With no argument or (), the zero-length string is passed as the location; the loaded
			// collection is set up for reading and turned into items tagged with that location.
			Atomic uri = a.length > 0 ? a[0].evaluateAtomic(env) : null;
			Execution execution = env.getExecution();
			String location = uri == null ? "" : uri.stringValue();
			Queriable queriable = Library.collection(execution, location);
			return Values.iterate(InputUtility.setupForRead(queriable.loadCollection(execution, LoadOptions.DEFAULT), true),
				location);
		});
	}

	/** The documents of a URI, loaded once per execution. */
	static List<Object> document(Execution execution, String uri) throws TLException {
		// A null from getLoaded means the URI was not loaded yet; an empty list is a cached result
		// and is not loaded again.
		List<Object> documents = execution.getLoaded(uri);
		if (documents == null) {
			try {
				Queriable queriable = execution.getQueriable(new CharString(uri));
				// A URI for which the execution has no queriable becomes a document error.
				if (queriable == null)
					throw DynamicException.document(uri, null);
				documents = Values.toItems(InputUtility.setupForRead(queriable.loadDocument(execution, LoadOptions.DEFAULT), true),
					uri);
			} catch (DynamicException e) {
				throw e;
			} catch (TLException e) {
				throw DynamicException.document(uri, e);
			}
			// Only a successful load is cached; after a thrown error nothing is stored, so the
			// next call tries again.
			execution.setLoaded(uri, documents);
		}
		return documents;
	}

	/**
	 * Casts the single atomic argument to xs:integer and narrows the BigInteger with longValue(),
	 * which keeps only the low 64 bits of a larger value; () is a type error.
	 */
	static long integer(Env env, Expression argument) throws TLException {
		Atomic value = argument.evaluateAtomic(env);
		if (value == null)
			throw TypeException.mismatch("an empty sequence", "xs:integer");
		return ((BigInteger) Casting.cast(value, DataTypes.INTEGER).getValue()).longValue();
	}

	/**
	 * Casts the single atomic argument to xs:double; () is a type error rather than NaN.
	 */
	static double number(Env env, Expression argument) throws TLException {
		Atomic value = argument.evaluateAtomic(env);
		if (value == null)
			throw TypeException.mismatch("an empty sequence", "xs:double");
		return ((Number) Casting.cast(value, DataTypes.DOUBLE).getValue()).doubleValue();
	}

	/** fn:round of a double: the nearest integer, halves rounded up; NaN and the infinities unchanged. */
	static double round(double d) {
		// The fraction above the floor decides: 2.5 gives 3, -2.5 gives -2 (floor -3, fraction
		// 0.5) and -2.6 gives -3. For NaN and the infinities the fraction is NaN, the test fails,
		// and the floor, equal to the input, is returned.
		double r = Math.floor(d);
		return d - r >= 0.5 ? r + 1 : r;
	}

	/** The atomized values, untyped ones as doubles, all numeric or all durations. */
	private static List<Object> numbers(Env env, Expression argument) throws TLException {
		// The first value fixes the kind: when it is a yearMonth or dayTime duration, every later
		// value must have exactly that type, otherwise each must be numeric. Untyped values are
		// cast to double before the check, so untyped "3" counts as numeric while (1, "a") fails
		// at "a".
		List<Object> values = new ArrayList<Object>();
		Iter items = Atomizer.atomize(argument.iterate(env));
		for (Object item = items.next(); item != null; item = items.next()) {
			Atomic value = (Atomic) item;
			if (value.isUntyped())
				value = Casting.cast(value, DataTypes.DOUBLE);
			int first = values.isEmpty() ? value.getType() : ((Atomic) values.get(0)).getType();
			if (first == DataTypes.YEAR_MONTH_DURATION || first == DataTypes.DAY_TIME_DURATION ? value.getType() != first
				: !value.isNumeric())
				throw mixed(value);
			values.add(value);
		}
		return values;
	}

	private static Iter extreme(Env env, Expression argument, int sign) throws TLException {
		// Untyped values become doubles; a NaN anywhere makes the result NaN, yet the loop still
		// runs to the end so every value is checked for comparability.
		Atomic best = null;
		boolean nan = false;
		Iter items = Atomizer.atomize(argument.iterate(env));
		for (Object item = items.next(); item != null; item = items.next()) {
			Atomic value = (Atomic) item;
			if (value.isUntyped())
				value = Casting.cast(value, DataTypes.DOUBLE);
			if (Operations.isNaN(value))
				nan = true;
			if (best == null)
				best = value;
			else {
				int c;
				try {
					// A TypeException from the comparison becomes the FORG0006 error of mixed
					// values, and a result of Integer.MIN_VALUE never replaces the best value.
					c = Operations.compare(value, best, true);
				} catch (TypeException e) {
					throw mixed(value);
				}
				// When a double does not win over a numeric non-double best, best is still cast to
				// double, so max((1, 0.5e0)) returns the double 1 and not the integer.
				if (c != Integer.MIN_VALUE && c * sign > 0)
					best = value;
				else if (best.isNumeric() && value.isNumeric() && value.getType() == DataTypes.DOUBLE && best.getType() != DataTypes.DOUBLE)
					best = Casting.cast(best, DataTypes.DOUBLE);
			}
		}
		if (nan)
			return Library.one(Atomic.of(Double.NaN));
		return best == null ? Iter.EMPTY : Library.one(best);
	}

	/** The error of an aggregate over values it cannot add or compare. */
	private static TypeException mixed(Atomic value) {
		return new TypeException(10006, "FORG0006", "the aggregate cannot take the value " + value + " with the others");
	}

	/** fn:deep-equal on two sequences. */
	static boolean deepEqual(List<Object> a, List<Object> b) {
		// Sequences of different length differ; otherwise items pair by position, and an atomic
		// value paired with a node is unequal.
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++) {
			Object x = a.get(i), y = b.get(i);
			if (x instanceof Atomic && y instanceof Atomic) {
				if (!Operations.same((Atomic) x, (Atomic) y))
					return false;
			} else if (x instanceof NodeItem && y instanceof NodeItem) {
				if (!deepEqual((NodeItem) x, (NodeItem) y))
					return false;
			} else
				return false;
		}
		return true;
	}

	private static boolean deepEqual(NodeItem x, NodeItem y) {
		// Kind and name must agree, and two null names count as equal.
		if (x.getKind() != y.getKind() || (x.getName() == null ? y.getName() != null : !x.getName().equals(y.getName())))
			return false;
		switch (x.getKind()) {
		case NodeTypes.ELEMENT:
			// Attributes are matched by name in any order and compared by string value; equal
			// counts plus every attribute of x found in y means the two sets are the same.
			if (x.getAttributes().size() != y.getAttributes().size())
				return false;
			for (NodeItem attribute : x.getAttributes()) {
				NodeItem other = y.getAttribute(attribute.getName());
				if (other == null || !other.getValue().equals(attribute.getValue()))
					return false;
			}
			// fall through
		case NodeTypes.DOCUMENT:
			// Elements and documents then compare their children pairwise in order, skipping
			// comments and processing instructions on both sides.
			List<NodeItem> xs = significant(x), ys = significant(y);
			if (xs.size() != ys.size())
				return false;
			for (int i = 0; i < xs.size(); i++)
				if (!deepEqual(xs.get(i), ys.get(i)))
					return false;
			return true;
		default:
			// Any other kind compares its string value alone, its name having been checked above.
			return x.getStringValue().equals(y.getStringValue());
		}
	}

	private static List<NodeItem> significant(NodeItem node) {
		List<NodeItem> children = new ArrayList<NodeItem>();
		for (NodeItem child : node.getChildren())
			if (child.getKind() != NodeTypes.COMMENT && child.getKind() != NodeTypes.PROCESSING_INSTRUCTION)
				children.add(child);
		return children;
	}

	/** fn:id and fn:idref: elements with an xml:id or id attribute among the given ids. */
	private static Iter ids(Env env, Expression[] a, boolean refs) throws TLException {
		// Each atomized value is trimmed and split on white space, so "a b" asks for both a and b;
		// the single empty token of an all-space value is skipped.
		List<String> wanted = new ArrayList<String>();
		Iter values = Atomizer.atomize(a[0].iterate(env));
		for (Object value = values.next(); value != null; value = values.next())
			for (String token : ((Atomic) value).stringValue().trim().split("\\s+"))
				if (!token.isEmpty())
					wanted.add(token);
		// The search covers the whole tree from the root of the node argument or of the context
		// item.
		NodeItem root = node(env, a, 1, refs ? "idref" : "id").getRoot();
		List<Object> result = new ArrayList<Object>();
		collectIds(root, wanted, refs, result);
		// An element whose xml:id and id attributes both match is added once for each by the walk,
		// and the list then goes through PathExpr.documentOrder.
		return Iter.of(PathExpr.documentOrder(result));
	}

	private static void collectIds(NodeItem node, List<String> wanted, boolean refs, List<Object> result) {
		// An attribute is an id when its local name is id and it is in no namespace or the XML
		// namespace; for fn:id the owning element is collected, for fn:idref each idref attribute
		// is added once for every wanted token it lists.
		for (NodeItem attribute : node.getAttributes()) {
			String local = attribute.getName().getLocalName().toString();
			boolean id = local.equals("id") && (attribute.getName().getNamespaceURI() == null
				|| attribute.getName().getNamespaceURI().toString().equals(Namespaces.XML_URI.toString()));
			if (!refs && id && wanted.contains(attribute.getValue().trim()))
				result.add(node);
			if (refs && local.equals("idref"))
				for (String token : attribute.getValue().trim().split("\\s+"))
					if (wanted.contains(token))
						result.add(attribute);
		}
		for (NodeItem child : node.getChildren())
			collectIds(child, wanted, refs, result);
	}

	/** The namespaces of the query (kept by the module for the functions resolving names at run time). */
	static NamespaceContext namespaces(Env env) {
		// When the execution holds no NamespaceContext under that key, a freshly constructed one
		// is returned instead of null.
		Object value = env.getExecution().getValue(NamespaceContext.class);
		return value instanceof NamespaceContext ? (NamespaceContext) value : new NamespaceContext();
	}

	/** A decimal from a number (for rounding). */
	static BigDecimal decimal(Atomic value) throws TLException {
		// The atomic's value must be a Number, as it is cast before Casting.toDecimal.
		return Casting.toDecimal((Number) value.getValue());
	}
}
