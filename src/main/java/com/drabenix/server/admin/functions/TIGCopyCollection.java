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

public class TIGCopyCollection implements Decorator {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("copy-collection"));
    
    private static final TIGCopyCollection INSTANCE = new TIGCopyCollection();
    
    /** Get the instance of the singleton.
     @return the instance of the singleton.
     */
    public static TIGCopyCollection getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGCopyCollection */
    private TIGCopyCollection() { /* Do Nothing */ }
    
    /** Gets the base for the given arguments */
    public final MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
        // The base comes from the same decorate helper used for fn:collection, with the
        // collections URI as its root.
        return FNCollection.decorate(AdminFunctions.COLLECTIONS_URI, arguments);
    }
}
