/*
 * Backs the tig list-adapters function with FNCollection. getBase passes the fixed
 * AdminFunctions.ADAPTERS_URI and the call's arguments to FNCollection.decorate, while simplify
 * passes only the arguments to FNCollection.proxy. No state is kept, and getInstance returns the
 * one shared object.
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
 * Get a list of the adapters.
 */
public class
TIGListAdapters
implements Decorator, Simplifier {

    public static final QName NAME = new QName (Namespaces.TIG_URI, new CharString ("list-adapters"));

    private static final TIGListAdapters INSTANCE = new TIGListAdapters ();

    public static TIGListAdapters
    getInstance () {
        return INSTANCE;
    }

    private
    TIGListAdapters () {
    }

    public final MetaReferenceSet
    getBase (ArgumentList argumentList) throws TLException {
        return FNCollection.decorate (AdminFunctions.ADAPTERS_URI, argumentList);
    }

    /**
     * Not final, unlike getBase, but the private constructor keeps any subclass from being
     * declared outside this class.
     */
    public Sequence
    simplify (ArgumentList list) throws TLException {
        return FNCollection.proxy (list);
    }

}
