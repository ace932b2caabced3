/*
 * Serves the tig get-server-configuration function through the collection machinery of
 * FNCollection. getBase hands the fixed AdminFunctions.SERVER_CONFIG_URI, together with the call's
 * arguments, to FNCollection.decorate. simplify hands the arguments alone to FNCollection.proxy.
 * The class keeps no state, and its one instance is reached through getInstance.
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
 * Get the server configuration.
 */
public class
TIGGetServerConfiguration
implements Decorator, Simplifier {

    public static final QName NAME = new QName (Namespaces.TIG_URI, new CharString ("get-server-configuration"));

    private static final TIGGetServerConfiguration INSTANCE = new TIGGetServerConfiguration ();

    public static TIGGetServerConfiguration
    getInstance () {
        return INSTANCE;
    }

    private
    TIGGetServerConfiguration () {
    }

    public final MetaReferenceSet
    getBase (ArgumentList argumentList) throws TLException {
        return FNCollection.decorate (AdminFunctions.SERVER_CONFIG_URI, argumentList);
    }

    /**
     * Passes no URI and returns whatever proxy builds from the arguments; any TLException
     * propagates to the caller.
     */
    public Sequence
    simplify (ArgumentList list) throws TLException {
        return FNCollection.proxy (list);
    }

}
