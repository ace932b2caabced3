/*
 * Compile-time simplifier for the two-argument alter-collection function in the TIG namespace,
 * shared through one eagerly created instance.
 */
package com.drabenix.server.admin.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class TIGAlterCollection implements Simplifier {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("alter-collection"));
    
    private static final TIGAlterCollection INSTANCE = new TIGAlterCollection();
    
    /** Get the instance of the singleton. */
    public static TIGAlterCollection getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGAlterCollection */
    private TIGAlterCollection() { /* Do Nothing */ }
    
    /** Simplifies the call to () when either argument is empty. */
    
    public final Sequence simplify(ArgumentList arguments) {
        // This count check runs only when Java assertions are enabled.
        assert arguments.getCount() == 2:"TIGAlterCollection::simplify: arguments count != 2."; 
        
        // If either argument is an empty sequence, the whole call becomes the empty sequence; for
        // example, argument counts of 1 and 0 give Expression.EMPTY.
        if (arguments.argumentAt(0).getCount() == 0 || arguments.argumentAt(1).getCount() == 0) {
            return Expression.EMPTY;
        }
        
        // When both arguments are non-empty, the method returns null instead of a sequence.
        return null;
    }
}
