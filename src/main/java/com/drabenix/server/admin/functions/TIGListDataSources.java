/*
 * Backs the tig list-data-sources function. getBase sends the fixed
 * AdminFunctions.DATA_SOURCES_URI and the call's arguments to FNCollection.decorate, and simplify
 * sends the arguments alone to FNCollection.proxy. Only getBase depends on which admin URI this
 * class names. The single instance is stateless and shared through getInstance.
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
 * Get an element representing the list of data sources 
 */
public class
TIGListDataSources
implements Decorator, Simplifier {

    public static final QName NAME = new QName (Namespaces.TIG_URI, new CharString ("list-data-sources"));

    private static final TIGListDataSources INSTANCE = new TIGListDataSources ();

    public static TIGListDataSources
    getInstance () {
        return INSTANCE;
    }

    private
    TIGListDataSources () {
    }

    public final MetaReferenceSet
    getBase (ArgumentList argumentList) throws TLException {
        return FNCollection.decorate (AdminFunctions.DATA_SOURCES_URI, argumentList);
    }

    /**
     * Any TLException from proxy is not caught here.
     */
    public Sequence
    simplify (ArgumentList list) throws TLException {
        return FNCollection.proxy (list);
    }

}
