package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;

/**
 * Compile-time hook of a built-in function that reads a collection: gives the schema nodes the
 * call's result is based on.
 */
public interface Decorator {
	MetaReferenceSet getBase(ArgumentList arguments) throws TLException;
}
