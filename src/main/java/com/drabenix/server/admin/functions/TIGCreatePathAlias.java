/*
 * Decorator for the create-path-alias function in the TIG namespace, reached through one eagerly
 * created instance; getBase resolves the call's arguments against the path aliases URI to give the
 * function's base reference set.
 */
package com.drabenix.server.admin.functions;

import com.drabenix.error.TLException;
import com.drabenix.server.admin.AdminFunctions;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.functions.FNCollection;
import com.drabenix.xquery.functions.Decorator;

public class TIGCreatePathAlias implements Decorator {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("create-path-alias"));
    
    private static final TIGCreatePathAlias INSTANCE = new TIGCreatePathAlias();
    
    /** Get the instance of the singleton.
     @return the instance of the singleton.
     */
    public static TIGCreatePathAlias getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGCreatePathAlias */
    private TIGCreatePathAlias() { /* Do Nothing */ }
    
    /**
     * Hands the path aliases URI and the argument list to FNCollection.decorate and returns the
     * reference set it builds; any TLException it throws reaches the caller.
     */
    public final MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
        return FNCollection.decorate(AdminFunctions.PATH_ALIASES_URI, arguments);
    }
}
