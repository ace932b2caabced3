/*
 * Backs the tig list-active-sessions function with FNCollection. getBase builds the metadata from
 * the fixed AdminFunctions.SESSIONS_URI plus the call's arguments, and simplify delegates the
 * arguments to FNCollection.proxy. The class is stateless and reached only through getInstance.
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
 * Get a list of the active sessions.
 */
public class
TIGListActiveSessions
implements Decorator, Simplifier {

    /**
     * INSTANCE is initialised before NAME; this works only because the constructor reads no static
     * field.
     */
    private static final TIGListActiveSessions INSTANCE =
        new TIGListActiveSessions ();

    public static final QName NAME =
        new QName (Namespaces.TIG_URI, new CharString ("list-active-sessions"));

    public static TIGListActiveSessions
    getInstance () {
        return INSTANCE;
    }

    private
    TIGListActiveSessions () {
    }

    public MetaReferenceSet
    getBase (ArgumentList argumentList) throws TLException {
        // A null list is a caller error, and with assertions disabled it reaches decorate
        // unchecked.
        assert argumentList != null : "TIGListActiveSessions::getBase(): argumentList is null.";
        return FNCollection.decorate (AdminFunctions.SESSIONS_URI, argumentList);
    }

    public final Sequence
    simplify (ArgumentList list) throws TLException {
        return FNCollection.proxy (list);
    }

}
