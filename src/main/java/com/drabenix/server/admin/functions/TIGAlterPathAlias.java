package com.drabenix.server.admin.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

/**
 * This class holds only the function name. It implements neither Simplifier nor Decorator.
 */
public class TIGAlterPathAlias {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("alter-path-alias"));
    
    private static final TIGAlterPathAlias INSTANCE = new TIGAlterPathAlias();
    
    /** Get the instance of the singleton. */
    public static TIGAlterPathAlias getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGAlterPathAlias */
    private TIGAlterPathAlias() { /* Do Nothing */ }
}
