package com.drabenix.server.admin.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class TIGAddGroupsToUser implements Simplifier {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("add-groups-to-user"));
    
    private static final TIGAddGroupsToUser INSTANCE = new TIGAddGroupsToUser();
    
    /** Get the instance of the singleton. */
    public static TIGAddGroupsToUser getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGAddGroupsToUser */
    private TIGAddGroupsToUser() { /* Do Nothing */ }
    
    /** Simplifies the call to () when the first argument is empty. */
    public final Sequence simplify(ArgumentList arguments) {
        // The check runs only when assertions are enabled. Without them, a wrong argument count is
        // not caught here.
        assert arguments.getCount() == 2:"TIGCreateGroup::simplify: arguments count != 2."; 
        
        // Only the first argument decides. An empty second argument does not trigger
        // simplification.
        if (arguments.argumentAt(0).getCount() == 0) {
            return Expression.EMPTY;
        }
        
        // A non-empty first argument gives null, which means no replacement sequence.
        return null;
    }
}
