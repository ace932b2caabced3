/*
 * Backs the tig list-transactions function with FNCollection. getBase combines the fixed
 * AdminFunctions.TRANSACTIONS_URI with the call's arguments through FNCollection.decorate, and
 * simplify forwards the arguments to FNCollection.proxy. Errors from either arrive as TLException
 * and are not handled here. A single stateless instance is reached through getInstance.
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
 * Get a list of the transactions.
 */
public class
TIGListTransactions
implements Decorator, Simplifier {

    /**
     * INSTANCE is initialised before NAME; this works only because the constructor touches no
     * static field.
     */
    private static final TIGListTransactions INSTANCE =
        new TIGListTransactions ();

    public static final QName NAME =
        new QName (Namespaces.TIG_URI, new CharString ("list-transactions"));

    public static TIGListTransactions
    getInstance () {
        return INSTANCE;
    }

    private
    TIGListTransactions () {
    }

    public MetaReferenceSet
    getBase (ArgumentList argumentList) throws TLException {
        return FNCollection.decorate (AdminFunctions.TRANSACTIONS_URI, argumentList);
    }

    public final Sequence
    simplify (ArgumentList list) throws TLException {
        return FNCollection.proxy (list);
    }

}
