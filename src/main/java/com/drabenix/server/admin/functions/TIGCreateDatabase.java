/*
 * Decorator for the create-database function in the TIG namespace, exposed as a single instance
 * through getInstance; its getBase maps the call's arguments to a reference set rooted at the
 * databases URI.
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

public class TIGCreateDatabase implements Decorator {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("create-database"));
    
    private static final TIGCreateDatabase INSTANCE = new TIGCreateDatabase();
    
    /** Get the instance of the singleton. */
    public static TIGCreateDatabase getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGCreateDatabase. */
    private TIGCreateDatabase() { /* Do Nothing */ }
    
    /** Gets the base for the given arguments */
    public final MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
        // Passing DATABASES_URI instead of COLLECTIONS_URI is what sets this decorator apart from
        // the create-collection one; any TLException from decorate propagates.
        return FNCollection.decorate(AdminFunctions.DATABASES_URI, arguments);
    }
}
