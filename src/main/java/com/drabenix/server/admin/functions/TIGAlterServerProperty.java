package com.drabenix.server.admin.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

/**
 * This class holds only the function name. It provides no simplification and no base for its
 * calls.
 */
public class TIGAlterServerProperty {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("alter-server-property"));

    private static final TIGAlterServerProperty INSTANCE = new TIGAlterServerProperty();
    
    /** Get the instance of the singleton. */
    public static TIGAlterServerProperty getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGAlterServerProperty */
    private TIGAlterServerProperty() { /* Do Nothing */ }
}
