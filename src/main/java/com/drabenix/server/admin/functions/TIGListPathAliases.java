/*
 * Backs the tig list-path-aliases function with FNCollection. getBase hands the fixed
 * AdminFunctions.PATH_ALIASES_URI and the call's arguments to FNCollection.decorate, while
 * simplify hands the arguments alone to FNCollection.proxy. The class keeps no state and exposes
 * one shared instance through getInstance.
 */
package com.drabenix.server.admin.functions;

import com.drabenix.error.TLException;
import com.drabenix.server.admin.AdminFunctions;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNCollection;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Get a list of the path aliases available.
 */
public class
TIGListPathAliases
implements Decorator, Simplifier {

    public static final QName NAME = new QName (Namespaces.TIG_URI, new CharString ("list-path-aliases"));

    private static final TIGListPathAliases INSTANCE =
        new TIGListPathAliases ();

    public static TIGListPathAliases
    getInstance () {
        return INSTANCE;
    }

    private
    TIGListPathAliases () {
    }

    public MetaReferenceSet
    getBase (ArgumentList argumentList) throws TLException {
        return FNCollection.decorate (AdminFunctions.PATH_ALIASES_URI, argumentList);
    }

    /**
     * Declared final here, while getBase is left overridable; the URI reaches only getBase.
     */
    public final Sequence
    simplify (ArgumentList list) throws TLException {
        return FNCollection.proxy (list);
    }

}
