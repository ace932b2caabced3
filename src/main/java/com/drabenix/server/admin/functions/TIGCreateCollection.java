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

public class TIGCreateCollection implements Decorator {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("create-collection"));
    
    private static final TIGCreateCollection INSTANCE = new TIGCreateCollection();
    
    /** Get the instance of the singleton.
     @return the instance of the singleton.
     */
    public static TIGCreateCollection getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGCreateCollection */
    private TIGCreateCollection() { /* Do Nothing */ }
    
    /** Gets the base for the given arguments */
    public final MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
        // The base comes from the fn:collection decorate helper, with the collections URI as its
        // root, the same as copy-collection.
        return FNCollection.decorate(AdminFunctions.COLLECTIONS_URI, arguments);
    }
}
