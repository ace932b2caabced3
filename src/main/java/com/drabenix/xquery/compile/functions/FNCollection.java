package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.expr.FunctionCall;
import com.drabenix.xquery.compile.expr.IfExpr;
import com.drabenix.xquery.compile.expr.Literal;
import com.drabenix.xquery.dynamic.Atomic;

/**
 * The compile-time hooks of functions that read a collection the way fn:collection does, as the
 * tig: list functions do with their admin:// collection.
 */
public final class FNCollection {

	private FNCollection() {
	}

	/** The base of a function reading the collection of the URI. */
	public static MetaReferenceSet decorate(CharArrayReference uri, ArgumentList arguments) {
		return new MetaReferenceSet(uri.toString());
	}

	/**
	 * The expression a call of such a function stands for: fn:collection of the function's base
	 * URI, or of the document the first argument names in it ("base/name").
	 */
	public static Sequence proxy(ArgumentList arguments) throws TLException {
		MetaReferenceSet base = arguments instanceof FunctionCall ? ((FunctionCall) arguments).getBase() : null;
		if (base == null || base.getURI() == null)
			throw new StaticException(10017, "XPST0017", "the function has no collection to read");
		Expression uri = new Literal(Atomic.of(base.getURI()));
		if (arguments.getCount() > 0 && arguments.argumentAt(0).getCount() != 0) {
			Expression name = (Expression) arguments.argumentAt(0);
			Expression path = new FunctionCall(new QName(Namespaces.FN_URI, "concat"),
				new Expression[] { uri, new Literal(Atomic.of("/")), name });
			uri = new IfExpr(new FunctionCall(new QName(Namespaces.FN_URI, "empty"), new Expression[] { name }), uri, path);
		}
		return new FunctionCall(new QName(Namespaces.FN_URI, "collection"), new Expression[] { uri });
	}
}
