/*
 * Decorator for the create-data-source function in the TIG namespace, held as one eagerly created
 * instance; getBase builds the function's base reference set from the call's arguments against the
 * data sources URI.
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

public class TIGCreateDataSource implements Decorator {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("create-data-source"));
    
    private static final TIGCreateDataSource INSTANCE = new TIGCreateDataSource();
    
    /** Get the instance of the singleton. */
    public static TIGCreateDataSource getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGCreateDataSource. */
    private TIGCreateDataSource() { /* Do Nothing */ }
    
    /** Gets the base for the given arguments */
    public final MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
        // The work is delegated to FNCollection.decorate, the same call the create-collection,
        // create-database and create-user decorators make with their own URI constants, so only
        // the URI differs.
        return FNCollection.decorate(AdminFunctions.DATA_SOURCES_URI, arguments);
    }
}
