/*
 * Backs the tig list-groups function with FNCollection. getBase passes the fixed
 * AdminFunctions.GROUPS_URI and the call's arguments to FNCollection.decorate, and simplify passes
 * the arguments to FNCollection.proxy. Both let a TLException escape. The one stateless instance
 * comes from getInstance.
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
 * Get a list of the groups available.
 */
public class
TIGListGroups
implements Decorator, Simplifier {

    /**
     * INSTANCE is created before NAME is assigned; this is harmless only while the constructor
     * reads no static field.
     */
    private static final TIGListGroups INSTANCE =
        new TIGListGroups ();

    public static final QName NAME =
        new QName (Namespaces.TIG_URI, new CharString ("list-groups"));

    public static TIGListGroups
    getInstance () {
        return INSTANCE;
    }

    private
    TIGListGroups () {
    }

    public MetaReferenceSet
    getBase (ArgumentList argumentList) throws TLException {
        return FNCollection.decorate (AdminFunctions.GROUPS_URI, argumentList);
    }

    public final Sequence
    simplify (ArgumentList list) throws TLException {
        return FNCollection.proxy (list);
    }

}
