package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * Compile-time rewrite of a built-in function call: the expression replacing the call, or null to
 * keep it.
 */
public interface Simplifier {
	Sequence simplify(ArgumentList arguments) throws TLException;
}
