/*
 * Decorator for the create-user function in the TIG namespace, shared as one eagerly created
 * instance; getBase turns the call's arguments into a reference set based on the users URI.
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

public class TIGCreateUser implements Decorator {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("create-user"));
    
    private static final TIGCreateUser INSTANCE = new TIGCreateUser();
    
    /** Get the instance of the singleton. */
    public static TIGCreateUser getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGCreateUser */
    private TIGCreateUser() { /* Do Nothing */ }
    
    /** Gets the base for the given arguments */
    public final MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
        // Same delegation as the other create decorators, with USERS_URI as the only difference;
        // exceptions from decorate propagate unchanged.
        return FNCollection.decorate(AdminFunctions.USERS_URI, arguments);
    }
}
