package com.drabenix.server.admin.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

/**
 * This class holds only the function name. It implements neither Simplifier nor Decorator, so it
 * gives the call no simplification or base.
 */
public class TIGAlterDatabase {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("alter-database"));
    
    private static final TIGAlterDatabase INSTANCE = new TIGAlterDatabase();
    
    /** Get the instance of the singleton. */
    public static TIGAlterDatabase getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGAlterDatabase. */
    private TIGAlterDatabase() { /* Do Nothing */ }
}
