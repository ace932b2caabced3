package com.drabenix.server.admin.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

/**
 * This class holds only the function name. It implements neither Simplifier nor Decorator.
 */
public class TIGAlterUser {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("alter-user"));
    
    private static final TIGAlterUser INSTANCE = new TIGAlterUser();
    
    /** Get the instance of the singleton. */
    public static TIGAlterUser getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGAlterUser */
    private TIGAlterUser() { /* Do Nothing */ }
}
