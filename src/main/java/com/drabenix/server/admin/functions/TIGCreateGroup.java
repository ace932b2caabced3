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

public class TIGCreateGroup implements Decorator {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("create-group"));
    
    private static final TIGCreateGroup INSTANCE = new TIGCreateGroup();
    
    /** Get the instance of the singleton.
     @return the instance of the singleton.
     */
    public static TIGCreateGroup getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGCreateGroup */
    private TIGCreateGroup() { /* Do Nothing */ }
    
    /** Gets the base for the given arguments */
    public final MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
        // The base is resolved under the groups URI through the fn:collection decorate helper.
        return FNCollection.decorate(AdminFunctions.GROUPS_URI, arguments);
    }
}
